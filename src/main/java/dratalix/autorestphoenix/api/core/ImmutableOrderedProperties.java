package dratalix.autorestphoenix.api.core;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.LinkedHashMap;
import java.util.Map;

import dratalix.autorestutil.ConfigurationException;
import dratalix.autorestutil.PropertiesLoader;
import dratalix.autorestutil.TextUtil;

/**
 *  <p>
 *  Properties in file order that can only be changed while they are loaded.
 *  This class does not support defaults.  If a key is not found,
 *  <code>get(Object)</code> returns null.
 */

public final class ImmutableOrderedProperties extends LinkedHashMap<String, String> {
  private static final long serialVersionUID = -7961726062232266818L;
  /**
   * The mutators work only while this is true, which is only during the constructor's load.
   * Afterwards every overridden mutator throws.
   */
  private boolean frozen = false;

  /**
   * Loads the properties from this resource.
   */
  public ImmutableOrderedProperties(PropertiesLoader inputStream) throws ConfigurationException, IOException, PrivilegedActionException {
    super();
    // Opens the map for the load below and shuts it again, so a later call to load fails at its
    // first put.
    frozen = true;
    load(new InputStreamReader(inputStream.openStream(), Strings.CHARSET));
    frozen = false;
  }

  public String getString(String key, String defaultValue) {
    String value = null;
    if (!containsKey(key)) {
      value = defaultValue;
    }
    else {
      value = get(key);
    }
    return value;
  }

  public Boolean getBoolean(String key, Boolean defaultValue) {
    Boolean value = null;
    String tmp = get(key);
    if (tmp == null) {
      value = defaultValue;
    }
    else {
      value = TextUtil.isTrue((CharSequence) tmp);
    }

    return value;
  }

  public Integer getInteger(String key, Integer defaultValue) {
    Integer theValue = null;
    try {
      String value = get(key);
      if (value == null) {
        theValue = defaultValue;
      }
      else {
        // parseInt does not trim, so a value with a trailing blank such as "5 " falls back to the
        // default, like any other unparsable text.
        theValue = Integer.parseInt(value);
      }
    }
    catch (NumberFormatException nfe) {
      theValue = defaultValue;
    }
    return theValue;
  }


  /**
   * Splits the input into logical lines. Comment and blank lines are skipped, and a backslash
   * before a line terminator joins the next line without its leading white space.
   */
  private static class PropertyLineReader {
    char readBuffer[] = new char[8192];
    char lineBuffer[] = new char[1024];
    int bufferLength = 0;
    int bufferPos = 0;
    Reader reader;

    PropertyLineReader(Reader reader) {
      super();
      this.reader = reader;
    }

    final char[] getLineBuffer() {
      return lineBuffer;
    }

    /**
     * Returns the length of the next logical line in the line buffer, or -1 at end of input. The
     * buffer may be replaced when it grows, so fetch it again after each call.
     */
    final int readLogicalLine() throws IOException {
      int linePos = 0;
      int lookAheadLimit = 0;
      boolean eatEolLeadingWhitespace = true;
      boolean commentLine = false;
      boolean startOfLogicalLine = true;
      boolean continuationLine = false;
      boolean precedingBackslash = false;
      boolean skipTwoBytesOfDos = false;

      while (true) {
        // refill the read buffer when it has been consumed
        if (bufferPos >= bufferLength) {
          bufferLength = reader.read(readBuffer);
          bufferPos = 0;
          if (bufferLength <= 0) {
            // At end of input a pending comment line is dropped, but a partly read line is still
            // returned.
            return (linePos == 0 || commentLine) ? -1 : linePos;
          }
        }

        // extract the next character from the input logical line
        char c = readBuffer[bufferPos++];

        // skip rest of the \r\n sequence, when it is 2 bytes long
        if (skipTwoBytesOfDos) {
          skipTwoBytesOfDos = false;
          if (c == '\n') {
            continue;
          }
        }

        // skip leading white space; line terminators too, unless this is a continuation line
        if (eatEolLeadingWhitespace) {
          if (c == ' ' || c == '\t' || c == '\f' ||
              !continuationLine && (c == '\r' || c == '\n')) {
            continue;
          }
          eatEolLeadingWhitespace = false;
          continuationLine = false;
        }

        // a line starting with # or ! is a comment
        if (startOfLogicalLine) {
          startOfLogicalLine = false;
          if (c == '#' || c == '!') {
            commentLine = true;
            continue;
          }
        }

        // if we hit a newline, end the logical line and reset for more
        if (c == '\n' || c == '\r') {
          if (!commentLine && linePos != 0) {
            if (bufferPos >= bufferLength) {
              bufferLength = reader.read(readBuffer);
              bufferPos = 0;
              if (bufferLength <= 0) {
                return linePos;
              }
            }
            if (precedingBackslash) {
              // an escaped line terminator continues the line; drop the backslash
              linePos--;
              eatEolLeadingWhitespace = true;
              continuationLine = true;
              precedingBackslash = false;
              if (c == '\r') {
                // The \n of a \r\n pair must be dropped, or it would end the continued line at
                // once.
                skipTwoBytesOfDos = true;
              }
              continue;
            }
            return linePos;
          }
          // comment or empty line: start over
          commentLine = false;
          startOfLogicalLine = true;
          eatEolLeadingWhitespace = true;
          linePos = 0;
          continue;
        }

        lineBuffer[linePos++] = c;

        // grow the line buffer when it is full

        if (linePos == lineBuffer.length) {
          // double the size of the line buffer
          int newSize = lineBuffer.length << 1;
          // Doubling 1024 gives 2048. On int overflow the size is capped at Integer.MAX_VALUE.
          if (newSize < 0) {
            newSize = Integer.MAX_VALUE;
          }
          char newLineBuffer[] = new char[newSize];
          System.arraycopy(lineBuffer, 0, newLineBuffer, 0, lineBuffer.length);
          lineBuffer = newLineBuffer;
        }

        // an odd run of backslashes escapes the next character
        if (c == '\\') {
          // Two backslashes cancel each other, so a line ending in \\ is not continued.
          precedingBackslash = !precedingBackslash;
        }
        else {
          precedingBackslash = false;
        }
      }
    }
  }

  /**
   * Reads key and element pairs from the character stream, one logical line
   * at a time, and adds them in file order. A malformed \\uxxxx escape is
   * reported as an {@link IOException}.
   *
   * @param      reader   the input character stream.
   * @exception  IOException  if an error occurred when reading from the
   *             input stream.
   */

  public synchronized void load(Reader reader) throws IOException {
    PropertyLineReader in = new PropertyLineReader(reader);
    int limit;
    // For a duplicate key, the later value replaces the earlier one, but the entry keeps its first
    // position.
    while ((limit = in.readLogicalLine()) >= 0) {
      // numberOfKeyCharacters will tell us how long the key is
      // valueStartLocation will the location where the value begin
      int numberOfKeyCharacters = 0;
      int valueStartLocation = limit;
      boolean foundVSep = false;

      // consume the 'key' portion of the property line
      boolean previousCharWasEscape = false;

      // The key ends at the first unescaped '=', ':' or blank. A line holding only a key, such as
      // flag, gets the empty value.
      ParseKey:
      for (int i = 0; i < limit; i++) {
        char c = in.getLineBuffer()[i];
        // an unescaped '=' or ':' ends the key
        if ((c == '=' || c == ':') && !previousCharWasEscape) {
          valueStartLocation = i + 1;
          foundVSep = true;
          break ParseKey;
        }
        if ((c == ' ' || c == '\t' || c == '\f') && !previousCharWasEscape) {
          valueStartLocation = i + 1;
          break ParseKey;
        }
        // track whether the next character is escaped
        if (c == '\\') {
          previousCharWasEscape = !previousCharWasEscape;
        }
        else {
          previousCharWasEscape = false;
        }
        numberOfKeyCharacters++;
      }

      // skip spaces and at most one separator before the value
      ParseValue:
      for (; valueStartLocation < limit; valueStartLocation++) {
        // Both "key = value" and "key value" give value. In "key==v" only one separator is
        // skipped, so the value is =v.
        char c = in.getLineBuffer()[valueStartLocation];
        if (c == ' ' || c == '\t' || c == '\f') {
          continue;
        }

        if (!foundVSep && (c == '=' || c == ':')) {
          foundVSep = true;
          continue;
        }
        break ParseValue;
      }

      try {
        // unescape the key and values in place
        String key = unescape(in.getLineBuffer(), 0, numberOfKeyCharacters);
        String value = unescape(in.getLineBuffer(), valueStartLocation, limit - valueStartLocation);
        put(key, value);
      }
      catch (IllegalArgumentException e) {
        // A malformed unicode escape is reported as an IOException.
        throw new IOException(e);
      }
    }
  }

  /**
   * Reused across unescape calls. load is synchronized and is its only caller, so the calls never
   * overlap.
   */
  private char[] scratch = null;

  /**
   * Converts encoded &#92;uxxxx, escaped characters, including white space
   * to unicode characters.
   *
   * @param     in     character array containing line with unicode characters
   *                   and/or escape sequences.
   * @param     off     the start offset in the in char array relative to
   *                    which to process.
   * @param     len     how many characters to process.
   * @throws    IllegalArgumentException if a malformed \\uxxxx
   *                  encoding is encountered.
   */
  private final String unescape(char[] in, int off, int len) {
    final int end = off + len;
    int i = off;
    int j = 0;
    int b;

    // Grown to twice the requested length to save reallocations, and capped at Integer.MAX_VALUE
    // on overflow.
    if (scratch == null || scratch.length < len) {
      int newSize = len << 1;
      if (newSize < 0) {
        newSize = Integer.MAX_VALUE;
      }
      scratch = new char[newSize];
    }

    while (i < end) {
      char aChar = in[i++];
      if (aChar != '\\') {
        scratch[j++] = aChar;
        continue;
      }

      // An unknown escape keeps the escaped character itself, so \: gives : and \\ gives one
      // backslash.
      switch (aChar = in[i++]) {
        case 't':
          aChar = '\t';
          break;
        case 'f':
          aChar = '\f';
          break;
        case 'n':
          aChar = '\n';
          break;
        case 'r':
          aChar = '\r';
          break;
        case 'u':
          b = 0;
          for (int k = 0; k < 4; k++) {
            aChar = in[i++];
            switch (aChar) {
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
                b = (b << 4) + aChar - '0';
                break;
              case 'a':
              case 'b':
              case 'c':
              case 'd':
              case 'e':
              case 'f':
                b = (b << 4) + 10 + aChar - 'a';
                break;
              case 'A':
              case 'B':
              case 'C':
              case 'D':
              case 'E':
              case 'F':
                b = (b << 4) + 10 + aChar - 'A';
                break;
              default:
                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
            }
          }
          aChar = (char) b;
          break;
      }
      scratch[j++] = aChar;
    }

    return new String(scratch, 0, j);
  }


  @Override
  public void clear() {
    if (frozen) {
      super.clear();
    }
    else {
      throw new RuntimeException(
          "OrderedProperties.clear() not allowed; object is immutable");
    }
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
    if (frozen) {
      return super.removeEldestEntry(eldest);
    }
    else {
      throw new RuntimeException("OrderedProperties.removeEldestEntry(Entry<String,String> eldest) not allowed; object is immutable");
    }
  }

  @Override
  public String put(String key, String value) {
    if (frozen) {
      return super.put(key, value);
    }
    else {
      throw new RuntimeException("OrderedProperties.put(String key,String value) not allowed; object is immutable");
    }

  }

  @Override
  public void putAll(Map<? extends String, ? extends String> m) {
    if (frozen) {
      super.putAll(m);
    }
    else {
      throw new RuntimeException("OrderedProperties.putAll(Map<? extends String,? extends String> m) not allowed; object is immutable");
    }
  }

  @Override
  public String remove(Object key) {
    if (frozen) {
      return super.remove(key);
    }
    else {
      throw new RuntimeException("OrderedProperties.remove(Object key) not allowed; object is immutable");
    }
  }

}
