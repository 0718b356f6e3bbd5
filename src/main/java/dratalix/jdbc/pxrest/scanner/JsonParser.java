/*
 * Reads one JSON value from a byte stream in a single recursive pass and reports what it finds to
 * a ValueProfile, without building a tree of its own. parse stores the stream and calls
 * parseValue, which switches on the first non-space char: objects get a new child profile for each
 * key, and array elements are parsed into the profile returned by getOrCreateItems. readChar keeps
 * line, column and offset for error messages and holds at most one pushed-back char, which the
 * array case and readNumber rely on. readString and readNumber fill the same buffer, so each
 * result is turned into a String before the next read.
 */
package dratalix.jdbc.pxrest.scanner;

import java.io.IOException;
import java.io.InputStream;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.type.TokenFormatter;

// a tokenizer for JSON that records the values it reads in a ValueProfile
class JsonParser {
  /**
   * Set by parse and read by readChar, so parse must run before parseValue is used on its own.
   */
  private InputStream input;
  /**
   * Zero-based position counters that appear only in error messages; column goes back to 0 at each
   * line end.
   */
  private int line = 0;
  private int column = 0;
  private int offset = 0;
  /**
   * -1 means empty, and only one char can be held, so pushing back end of file is the same as
   * holding nothing.
   */
  private int pushback = -1;

  // the currently active string value; the value shared between several calls
  private StringBuilder buffer = new StringBuilder(100);

  /**
   * Reads exactly one value and returns the given profile; anything after that value stays unread
   * in the stream.
   */
  final ValueProfile parse(InputStream input, ValueProfile profile) throws IOException {
    this.input = input;
    return parseValue(profile);
  }

  /**
   * A pushed-back char is returned without touching the counters, because they were already
   * updated when it was first read.
   */
  private final int readChar() throws IOException {
    if (pushback != -1) {
      final int value = pushback;
      pushback = -1;
      return value;
    }
    int c = this.input.read();
    offset++;
    if (c == '\n') {
      line++;
      column = 0;
      return c;
    }
    else if (c==-1) {
      // EOF
      return c;
    }
    else if (c == '\r') {
      // A '\r' counts as a line end at once and the next char is held in pushback; for "\r\n" the
      // '\n' then comes back through the pushback branch without a second line++, so the pair
      // counts as one line.
      line++;
      column = 0;
      // a \r ends the line; the char after it is kept for the next read
      c = input.read();
      pushback = c;
      return '\r';
    }
    column++;
    return c;
  }

  /**
   * Overwrites any char already held; callers call it right after a read, so nothing is lost.
   */
  final void unreadChar(int c) {
    pushback = c;
  }

  final ValueProfile parseValue(ValueProfile profile) throws IOException {

    int c = this.readNonSpace();
    switch (c) {

      case '{':
        // start of an object
        int key = this.readNonSpace();
        // '}' means an empty object
        if (key == '}') {
          // Only an empty object calls recordObject; a non-empty object is recorded through addKey
          // and putMapEntry.
          profile.recordObject();
        }
        else while (true){
          // key always holds the first non-space char after '{', ',' or the brace separator below,
          // and it must open a quoted name.
          if (key != '"') {
            throw PhoenixErrors.createError(9807, new Object[] {TokenFormatter.describeChar('"'),
              TokenFormatter.describeToken(key), line, column, offset});
          }
          final String attrName = readString();
          c = readNonSpace();
          if (c != ':') {
            throw PhoenixErrors.createError(9807, new Object[] {TokenFormatter.describeChar(':'),
              TokenFormatter.describeToken(c), line, column, offset});
          }
          // Each value is parsed into a fresh ValueProfile named after its key and given the
          // parent's options, and is stored only after it has been parsed completely.
          profile.addKey(attrName);
          // and the value of the key
          ValueProfile valueProfile = new ValueProfile(attrName, profile.getOptions());
          parseValue(valueProfile);
          profile.putMapEntry(attrName, valueProfile);

          // either the end or the next value
          c = this.readNonSpace();
          // Besides ',' an opening brace also separates entries, so {"a":"x"{"b":2} gives two
          // entries; after a number this fails, because readNumber rejects '{'.
          if (c == '}') {
            break;
          } else if (c == ',') {
            key = this.readNonSpace();
            continue;
          } else  if (c != '{') {
            throw PhoenixErrors.createError(9807, new Object[] {"comma or closing brace", TokenFormatter.describeToken(c), line, column, offset});
          }
          // an opening brace in place of a comma also continues the object
          key = this.readNonSpace();
          // Only this brace path marks the profile resolved; the comma path does not.
          profile.markResolved();
        }
        break;

      case '[':
        // start of an array
        c = this.readNonSpace();
        // For "[]" only the length 0 is recorded, and getOrCreateItems is never called.
        if (c == ']') {
          // an empty array
          profile.recordArrayLength(0);
          break;
        }
        // The char is pushed back so that the element's parseValue reads it again through
        // readNonSpace.
        unreadChar(c);
        int count = 0;
        loop:
        while (true) {
          // parse one element
          parseValue(profile.getOrCreateItems(true));
          // For [1,2,3] count reaches 3; a trailing comma as in [1,] fails, because the next
          // parseValue meets ']' and throws.
          count++;
          c = this.readNonSpace();
          switch (c) {
            case ']':
              break loop;
            case ',':
              break;
            default:
              throw PhoenixErrors.createError(9807, new Object[] {"comma or closing bracket", TokenFormatter.describeToken(c), line, column, offset});
          }
        }
        profile.recordArrayLength(count);
        break;

      // The opening quote is already consumed; an unclosed string ends at end of file without an
      // error.
      case '"':
        // start of a string
        profile.recordString(this.readString());
        break;

      // true
      case 't':
        // The first letter was consumed by the switch; expectLiteral checks the rest.
        this.expectLiteral("true");
        profile.recordBoolean();
        break;

      // false
      case 'f':
        this.expectLiteral("false");
        profile.recordBoolean();
        break;

      // null
      case 'n':
        this.expectLiteral("null");
        profile.recordNull();
        break;

      // start of a number
      case '-':
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        // The number is passed on as text and is never converted here.
        final String number = this.readNumber((char) c);
        profile.recordScalar(number);
        break;

      default:
        throw PhoenixErrors.createError(9807, new Object[] {"JSON token", TokenFormatter.describeToken(c), line, column, offset});
    }

    return profile;
  }

  /**
   * Returns -1 at end of file; parseValue rejects it as a token.
   */
  private final int readNonSpace() throws IOException {
    int c;
    do {
      c = readChar();
    }
    while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
    return c;
  }

  /** Used for true, false and null. */
  private final void expectLiteral(String expected) throws IOException {
    // Starts at index 1 because the caller has already read the first letter.
    for (int ix = 1; ix < expected.length(); ix++) {
      final int c = readChar();
      if (c == -1) {
        throw PhoenixErrors.createError(9807, new Object[] {TokenFormatter.describeChar(expected.charAt(ix)), "end of file", line, column, offset});
      }
      if (c != expected.charAt(ix)) {
        throw PhoenixErrors.createError(9807, new Object[] {TokenFormatter.describeChar(expected.charAt(ix)),
          TokenFormatter.describeToken(c), line, column, offset});
      }
    }
  }

  private final String readNumber(char firstChar) throws IOException {

    // collects digits, one dot and one exponent; the exponent is written as 'E'

    buffer.setLength(1);
    // The shared buffer is cut to one char and that char is replaced, so nothing from an earlier
    // string is left in it.
    buffer.setCharAt(0, firstChar);
    // Because an exponent also sets lastWasDot, "1e2.5" fails at the dot; lastWasE allows only one
    // exponent, so "1.5e-3" is stored as "1.5E-3".
    boolean lastWasDot = false;
    boolean lastWasE = false;

    while (true) {
      final int c = readChar();
      switch (c) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          buffer.append((char) c);
          break;

        // The last buffered char is compared with 'E', so "1e+5" passes but "1+5" and "1e5-"
        // throw.
        case '-':
        case '+':
          // a sign is only allowed right after the exponent marker
          if (buffer.charAt(buffer.length() - 1) == 'E') {
            buffer.append((char) c);
            break;
          }
          throw PhoenixErrors.createError(9807, new Object[] {"numeric value", TokenFormatter.describeToken(c), line, column, offset});

        case '.':
          if (!lastWasDot) {
            buffer.append('.');
            lastWasDot = true;
            break;
          }
          throw PhoenixErrors.createError(9807, new Object[] {"numeric value", TokenFormatter.describeToken(c), line, column, offset});

        case 'e':
        case 'E':
          if (!lastWasE) {
            lastWasE = true;
            lastWasDot = true;
            buffer.append('E');
            break;
          }
          throw PhoenixErrors.createError(9807, new Object[] {"numeric value", TokenFormatter.describeToken(c), line, column, offset});

        // Whitespace and end of file end the number and are consumed rather than pushed back.
        case -1:
        case ' ':
        case '\t':
        case '\n':
        case '\r':
          // end of number detected
          return buffer.toString();

        // Any other following char, such as ':' or a letter, falls to the default case and throws.
        case ',':
        case ']':
        case '}':
          // end of number detected; the delimiter is read again by the caller
          unreadChar(c);
          return buffer.toString();

        default:
          throw PhoenixErrors.createError(9807, new Object[] {"numeric value", TokenFormatter.describeToken(c), line, column, offset});
      }
    }
  }

  /**
   * Called after the opening quote; the buffer is reset and the text up to the closing quote is
   * returned without that quote.
   */
  private final String readString() throws IOException {
    this.buffer.setLength(0);
    while (true) {
      final int c = this.readChar();
      switch (c) {
        case '"':
        case -1:
          // end of string or end of file
          return this.buffer.toString();

        case '\\':
          // start of an escape pair
          final int escaped = this.readChar();
          switch (escaped) {
            case 'n':
              buffer.append('\n');
              break;
            case 't':
              buffer.append('\t');
              break;
            case 'r':
              buffer.append('\r');
              break;
            case 'b':
              buffer.append('\b');
              break;
            case 'f':
              buffer.append('\f');
              break;

            // unicode charcter
            case 'u':
              // At end of file inside the escape nothing is appended, and the next readChar then
              // ends the string.
              final int uni = readHex4();
              if (uni == -1) {
                break;
              }
              this.buffer.append((char) uni);
              break;

            // Any other escaped char is kept as it is, so "\q" yields "q".
            case '"':
            case '/':
            case '\\':
            default:
              this.buffer.append((char) escaped);
          }
          break;

        default:
          this.buffer.append((char) c);
      }
    }
  }

  /**
   * Shifts each hex digit in four bits, so "00e9" gives 0xE9 (233); the first non-hex char returns
   * U+FFFD at once, and the rest of the four chars are then read as plain string text.
   */
  private final int readHex4() throws IOException {
    int sum = 0;
    for (int ix = 0; ix < 4; ix++) {
      final int c = this.readChar();
      switch (c) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          sum = (sum << 4) + c - '0';
          break;

        case 'a':
        case 'b':
        case 'c':
        case 'd':
        case 'e':
        case 'f':
          sum = (sum << 4) + c - 'a' + 10;
          break;

        case 'A':
        case 'B':
        case 'C':
        case 'D':
        case 'E':
        case 'F':
          sum = (sum << 4) + c - 'A' + 10;
          break;
          
        // -1 cannot be confused with a decoded value, which lies in the range 0 to 0xFFFF.
        case -1:
          return -1;       
        default:
          // not a valid unicode string
          return (char) 0xfffd;
      }
    }
    return sum;
  }
}
