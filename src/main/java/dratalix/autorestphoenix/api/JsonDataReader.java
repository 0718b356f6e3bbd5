package dratalix.autorestphoenix.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.logging.Level;

import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.ListValue;
import dratalix.autorestphoenix.api.data.UdtValue;
import dratalix.autorestphoenix.api.data.ValueFactory;
import dratalix.autorestphoenix.api.io.ReaderSource;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.type.BinaryCodec;
import dratalix.autorestphoenix.api.type.DataType;

/*
 * Json data stream reader. Reads the JSON data stream into data values.
 */

public abstract class JsonDataReader extends ResultReader {

	/**
	 * Reusable buffer to collecting element strings.
	 */
	protected StringBuilder buffer = new StringBuilder();

	/**
	 * Buffer from which JSON input is taken
	 */
	protected BufferedReader reader;

	// Read position state

	/**
	 * Current read position line number.
	 */
	protected int line;

	/**
	 * Current read position column.
	 */
	protected int column;

	/**
	 * Current absolute character position.
	 */
	protected int position;

	/**
	 * Line number recorded in most recent call to mark().
	 */
	protected int markLine;

	/**
	 * Column recorded in most recent call to mark().
	 */
	protected int markColumn;

	/**
	 * Flag indicating that the current character is escaped. Only valid when reading a string.
	 */
	protected boolean escaped;

	/**
	 * Flag indicating that the last number read can be represented using an integer type.
	 */
	protected boolean integerAllowed = true;

	// Options affecting the parsing behavior

	/**
	 * Flag indicating that numeric values that are not integers are kept as string values. Set to
	 * true by the constructor.
	 */
	protected boolean stringFallback;

	/**
	 * Constructor.
	 * 
	 * @param query The query being read.
	 * @param session The session.
	 * @param cursor The query cursor.
	 */
	public JsonDataReader(Query query, AbstractSession session, QueryCursor cursor) {
		super(query, session, cursor);
		// With this flag set, any number that is not a plain integer within long range is returned
		// as text, so the double and decimal attempts in readElement run only when a subclass
		// clears it.
		this.stringFallback = true;
	}

	/**
	 * Attach the reader of a reader source to this column.
	 * 
	 * @param source
	 */
	@Override
	public void attach(ReaderSource source) {
		this.reader = source.getReader();
		openCount++;
	}

	/**
	 * Reads a named element into a data value. The general format for an element definition is:
	 * <p>
	 * 
	 * <pre>
	 * element-name: <element-value>
	 * element value ::= "string" | number | true | false | null | object | array
	 * </pre>
	 * 
	 * <p>
	 * 
	 * @return The element value, or null for a JSON null.
	 */
	protected DataRow readNamedElement() {
		// Member names must be quoted, because readString starts by requiring a '"'.
		if (logger.isEnabled()) {
			logger.log(Level.FINEST, "readNamedDataElement"); //$NON-NLS-1$
		}
		String name = readString();
		expectChar(':');
		return readElement(name);
	}

	/**
	 * Reads an element value into a data value. The general format for an element value is:
	 * <p>
	 * 
	 * <pre>
	 * "string value" | number | true | false | null | object | array 
	 * </pre>
	 * 
	 * <p>
	 * 
	 * @param name The name of the element.
	 * @return The element value, or null for a JSON null.
	 */
	protected DataRow readElement(String name) {
		// Trace
		if (logger.isEnabled()) {
			logger.reset();
			logger.put("name", name); //$NON-NLS-1$
			logger.log(Level.FINEST, "readDataElement"); //$NON-NLS-1$
		}

		DataRow value = null;

		// peekNonWhitespace consumes the character it returns. Keywords and brackets are therefore
		// already past the first character, while strings and numbers rewind so their readers see
		// it again.
		switch (peekNonWhitespace()) {
			case 'n':
				// A JSON null leaves value as null.
				expectKeyword("null");
				break;
			case '"':
				rewind();
				String textValue = readString();
				value = ValueFactory.INSTANCE.ofText(name, textValue);
				break;
			case 't':
				expectKeyword("true");
				value = ValueFactory.INSTANCE.simpleValue(name);
				break;
			case 'f':
				expectKeyword("false");
				value = ValueFactory.INSTANCE.booleanValue(name);
				break;
			case '[':
				value = readList(name);
				break;
			case '{':
				value = readObject(name);
				break;

			default:
				// Only this one character can be pushed back, because every read re-sets the
				// stream mark.
				rewind();
				// Read the numeric value as a string and assign the smallest
				// type that can capture the value.
				String numericValue = readNumber();

				// Try integer.
				if (this.integerAllowed) {
					try {

						// A value outside long range, such as 9223372036854775808, throws here and
						// leaves value null for the fallbacks below.
						long l = Long.parseLong(numericValue);
						// signed int
						if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
							// For example, 123 becomes an integer value and 3000000000 becomes a
							// 64-bit value.
							value = (ValueFactory.INSTANCE.ofInteger(name, (int) l));
						} else
							// 64-bit int
							value = (ValueFactory.INSTANCE.ofBigInt(name, (long) l));
					}
					catch (NumberFormatException nfe) {
						/* ignore */
					}
				}
				// Fall back to text
				if (value == null && stringFallback) {
					// For example, 1.5 or 1e3 is kept as the text "1.5" or "1e3".
					value = (ValueFactory.INSTANCE.ofText(name, numericValue));
				}
				// Try double
				if (value == null) {
					try {
						Double d = Double.parseDouble(numericValue);

						value = (ValueFactory.INSTANCE.ofDouble(name, d));
					}
					catch (NumberFormatException nfe) {
						/* ignore */
					}
				}

				// Try decimal.
				if (value == null) {
					try {
						BigDecimal b = new BigDecimal(numericValue);
						value = (ValueFactory.INSTANCE.forceValue(name, DataType.Decimal, b));
					}
					catch (NumberFormatException nfe) {
						// fail always throws, so a value is never returned as null from this
						// branch.
						fail(9948, numericValue);
					}
				}
		}

		return value;
	}

	protected ListValue readList(String name) {
		if (logger.isEnabled()) {
			logger.reset();
			logger.put("name", name);
			logger.log(Level.FINEST, "readList"); //$NON-NLS-1$
		}

		ListValue result = new ListValue(name);

		// The opening '[' was consumed by the caller. An empty list "[]" consumes the ']' here and
		// yields a list with no elements.
		if (']' != peekNonWhitespace()) {
			// Push back the first character of the element
			rewind();

			// List elements carry an empty name. A trailing comma, as in [1,], fails inside
			// readNumber because ']' is not a digit.
			result.add(readElement(""));
			while (acceptChar(',')) {
				result.add(readElement(""));
			}
			expectChar(']');
		}
		return result;
	}

	protected UdtValue readObject(String name) {
		// Trace
		if (logger.isEnabled()) {
			logger.reset();
			logger.put("name", name);
			logger.log(Level.FINEST, "readUDT"); //$NON-NLS-1$
		}
		
		UdtValue result = new UdtValue(name);
		int count = 0;

		// The opening '{' was consumed by the caller, and "{}" yields an empty value.
		if ('}' != peekNonWhitespace()) {
			// Push back the first character of the member name
			rewind();
			do {
				String elementName = readString();
				expectChar(':');

				DataRow value = readElement(elementName);
				
				// Members are added at positions 0, 1, 2 in document order, and each value carries
				// its own member name.
				result.add(count++, value);
			} while (acceptChar(','));

			expectChar('}');
		}
		return result;
	}

	/**
	 * Accept or reject a required character.
	 * 
	 * @param chr The expected character.
	 */
	protected void expectChar(char chr) {
		if (logger.isEnabled()) {
			logger.reset();
			logger.put("expecting", "'" + chr + "'");
			logger.log(Level.FINEST, "requires");
		}

		// Leading whitespace is skipped, and the character is consumed whether or not it matches.
		// A mismatch throws with the expected character and the character found.
		char read = peekNonWhitespace();
		if (read != chr) {
			fail(9949, Character.toString(chr), Character.toString(read));
		}
	}

	/**
	 * Accept or reject a required keyword.
	 * 
	 * @param keyword The expected keyword.
	 */
	protected void expectKeyword(String keyword) {
		if (logger.isEnabled()) {
			logger.reset();
			logger.put("expecting", '"'+keyword+'"');
			logger.log(Level.FINEST, "requires");
		}
		
		final char[] word = new char[keyword.length()];
		int pos = 0;
		// The caller has already consumed and matched the first character, so checking starts at
		// index 1. For "nulx", the error reports the matched prefix "nul".
		word[pos++] = keyword.charAt(0);
		while (pos < keyword.length()) {
			char read = readChar();
			word[pos] = read;
			if (read != keyword.charAt(pos)) {
				fail(9949, keyword, new String(word, 0, pos));
			}
			pos++;
		}
	}

	/**
	 * Conditionally accept the next non-whitespace character if it matches the provided character.
	 * 
	 * @param chr Expected character.
	 * @return Whether the expected character was read.
	 */
	protected boolean acceptChar(char chr) {
		// Trace
		if (logger.isEnabled()) {
			logger.reset();
			logger.put("expecting", "'" + chr + "'");
			logger.log(Level.FINEST, "accepts");
		}
		
		char read = peekNonWhitespace();
		if (read == chr)
			return true;
		// Only a non-matching character is pushed back. Whitespace skipped before it stays
		// consumed.
		rewind();
		return false;
	}

	/**
	 * Read a decimal value. Updates {@code integerAllowed} if this is not an integer value.
	 * 
	 * @return The decimal value.
	 */
	protected String readNumber() {
		// The shared buffer is cleared on every call, and the returned String is built from it.
		buffer.setLength(0);
		// Presume that the value is an integer.
		integerAllowed = true;
		char nextChar = readChar();

		if (nextChar == '-') {
			buffer.append(nextChar);
			nextChar = readChar();
		}

		// fail throws, so input such as "-", "+1" or ".5" stops here.
		if (!Character.isDigit(nextChar))
			fail(9950, Character.toString(nextChar));
		buffer.append(nextChar);
		nextChar = readChar();
		while (Character.isDigit(nextChar)) {
			buffer.append(nextChar);
			nextChar = readChar();
		}

		if (nextChar == '.') {
			// A fraction means the value is not an integer.
			integerAllowed = false;
			buffer.append(nextChar);
			nextChar = readChar();
			while (Character.isDigit(nextChar)) {
				buffer.append(nextChar);
				nextChar = readChar();
			}
		}

		if (nextChar == 'e' || nextChar == 'E') {
			// An exponent means the value is not an integer.
			integerAllowed = false;
			buffer.append(nextChar);
			nextChar = readChar();
			if (nextChar == '-' || nextChar == '+') {
				buffer.append(nextChar);
				nextChar = readChar();
			}
			while (Character.isDigit(nextChar)) {
				buffer.append(nextChar);
				nextChar = readChar();
			}
		}
		// The character that ended the number, such as ',' or '}', is pushed back for the caller.
		rewind();
		return buffer.toString();
	}

	/**
	 * Read a string value.
	 * 
	 * @return Decoded string value.
	 */
	protected String readString() {
		expectChar('"');
		StringBuilder literal = new StringBuilder();

		while (true) {
			char nextChar = readChar();
			// escaped refers to the character just returned, so an escaped quote is appended
			// rather than ending the string. Escape sequences arrive here already decoded.
			if (!escaped && nextChar == '"')
				break;
			literal.append(nextChar);
		}
		return literal.toString();
	}

	/**
	 * Read through any whitespace character and return the first non-whitespace character.
	 * 
	 * @return The next non-whitespace character.
	 */
	protected char peekNonWhitespace() {
		char read;
		do {
			// readChar throws at end of stream, so this loop always ends on a real character.
			read = readChar();
		} while (Character.isWhitespace(read));
		return read;
	}

	/**
	 * Read a character form the data stream.
	 * 
	 * @return character that was read.
	 */
	protected char readChar() {
		return (char) readRawChar(true);
	}

	/**
	 * Read a character form the data stream.
	 * 
	 * @param required Whether an exception should be thrown if the end of the stream is reached.
	 * @return character that was read.
	 */
	protected int readRawChar(boolean required) {
		int read;
		try {
			// The line and column are saved before reading, so rewind restores the position of
			// this character.
			markLine = line;
			markColumn = column;

			// Allows a six-character escape sequence to be pushed back
			reader.mark(6);

			read = reader.read();
			++position;
			switch (read) {
				// A carriage return does not advance the column, and only '\n' starts a new line,
				// so CRLF counts as one line break.
				case '\r':
					break;
				case '\n':
					++line;
					column = 0;
					break;
				default:
					++column;
					break;
			}

			escaped = (read == '\\');
			if (escaped) {
				read = reader.read();
				++position;
				++column;
				switch (read) {
					case -1: // backslash at end of stream
						read = '\\';
						break;
					case 'u': {
						read = 0;
						for (int j = 1; j <= 4; ++j) {
							int c = reader.read();
							if (c == -1) {
								fail(9952, new String[0]);
							}
							int d = BinaryCodec.hexDigit(c);
							++position;
							++column;
							if (d == -1) {
								fail(9951, Character.toString((char) c));
								break;
							}
							read = (read << 4) + d;
						}
						break;
					}
					case 't':
						read = '\t';
						break;
					case 'r':
						read = '\r';
						break;
					case 'n':
						read = '\n';
						break;
					case 'f':
						read = '\f';
						break;
					case 'b':
						read = '\b';
						break;
					case '\\':
						read = '\\';
						break;
					case '/':
						read = '/';
						break;
					case '"':
						read = '\"';
						break;
					// For example, "\x" yields 'x'.
					default: // any other escaped character is taken as is
						break;
				}
			}
		}
		catch (IOException ex) {
			throw PhoenixErrors.ioError(ex, "read() from PhoenixJSONReader");
		}

		// Only an end of stream outside an escape reaches this point as -1.
		if (-1 == read && required)
			fail(9952, new String[0]);

		return read;
	}

	/**
	 * Rewind the stream by one character.
	 */
	protected void rewind() {
		// The mark is re-set by every read, so a second rewind returns to the same place.
		--position;

		// This only works for one character at a time
		line = markLine;
		column = markColumn;
		try {
			reader.reset();
		}
		catch (IOException ex) {
			throw PhoenixErrors.ioError(ex, "Unable to reset data stream");
		}
	}

	/**
	 * Signal a fatal early error in parsing.
	 * 
	 * @param code
	 * @param args
	 */
	protected void fail(int code, String... args) {
		int index = 0;
		Object[] argArray = new Object[3 + ((args == null) ? 0 : args.length)];
		argArray[index++] = line;
		argArray[index++] = column;
		// position counts the characters read, so position - 1 is the zero-based index of the last
		// one. The arguments are line, column, index, then the caller's args.
		argArray[index++] = position - 1;
		if (args != null)
			System.arraycopy(args, 0, argArray, 3, args.length);
		throw PhoenixErrors.createError(code, argArray);
	}

}
