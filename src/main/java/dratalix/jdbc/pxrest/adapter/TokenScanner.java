package dratalix.jdbc.pxrest.adapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.CachingInputStream;
import dratalix.autorestphoenix.api.core.Strings;

/**
 * Single-pass scanner over JSON text. It keeps the current key path in a buffer such as "/a/b",
 * reads the paging values whose paths match, and reports where the root object or array begins.
 * Each array level adds an empty segment, so key "k" in an element of array "x" has path "/x//k".
 */
class TokenScanner {

   private int line, column, offset;
   private int pushedBack = -1;
   private int prevLine = 0;
   private int prevColumn = 0;
   private int prevOffset = 0;
   private BufferedReader reader;

   private static final int FLAG_BIT_1 = 0b00001;
   private static final int FLAG_BIT_2 = 0b00010;
   private static final int FLAG_BIT_4 = 0b00100;
   private static final int FLAG_BIT_8 = 0b01000;
   private static final int FLAG_BIT_16 = 0b10000;

   private int bracketLine;
   private int bracketColumn;
   private int bracketOffset;
   private int braceLine;
   private int braceColumn;
   private int braceOffset;

   /**
    * Scans input stream for interesting metadata properties. Returns base offset
    * to the root table object.
    *
    * @param urls the Rest reader with paging context
    * @param cis  the caching input stream
    * @return token metadata array; [x, y, offset] the x and y are line and column
    *         dimensions;
    * @throws IOException
    */
   final int[] extractPositions(PagedRestReader urls, CachingInputStream cis) throws IOException {
      // Positions restart on every call. The first character of a line is at column 1, because
      // column starts at 0 and is incremented before use.
      line = 1;
      column = 0;
      offset = 0;
      reader = new BufferedReader(new InputStreamReader(cis, Strings.CHARSET));
      // get paging spec
      PagingSpec pageConfig = urls.getConfig();
      String basePath = urls.getBasePath();
      boolean findAnyTarget = false;
      // With "." or, when an identity is expected, no base path, the target is the first root
      // object or array found rather than one under a named key.
      if (".".equals(basePath) || basePath == null && urls.hasIdentity()) {
         basePath = null;
         findAnyTarget = true;
      }
      bracketLine = -1;
      bracketColumn = -1;
      bracketOffset = -1;
      int bracketResult = -1;
      braceLine = -1;
      braceColumn = -1;
      braceOffset = -1;
      int braceResult = -1;
      int ch;
      // check if complex array
      boolean wrap = urls.isWrappedInArray();
      // setup search paths that should be saved in URLS
      String rows = null;
      String identity = null;
      String offsets = null;
      String position = null;
      if (pageConfig != null) {
         // Paths are built in the same form as the scope buffer, e.g. list path [a, b] becomes
         // "/a/b".
         rows = pageConfig.getListPath() == null ? null : '/' + Strings.join(pageConfig.getListPath(), '/');
         identity = pageConfig.getPropertyPath() == null ? null : '/' + Strings.join(pageConfig.getPropertyPath(), '/');
         offsets = pageConfig.getOffsetPath() == null ? null : '/' + Strings.join(pageConfig.getOffsetPath(), '/');
         position = wrap && (pageConfig.getPositionPath() != null)
               ? '/' + Strings.join(pageConfig.getPositionPath(), '/')
               : null;
      }
      // argument fields presence mask.
      int conf = (rows == null ? 0 : FLAG_BIT_1) + (identity == null ? 0 : FLAG_BIT_2)
            + (offsets == null ? 0 : FLAG_BIT_4) + (position == null ? 0 : FLAG_BIT_8)
            + (basePath == null ? 0 : FLAG_BIT_16);
      // already set fields set mask.
      int state = 0;
      // if the include rows list specified, do not scan for rows.
      if (rows != null) {
         // A configured key that is missing from the input leaves these defaults: rows excluded,
         // no identity, offset 0, position -1.
         urls.setIncludeRows(false);
      }
      // if active scan for identity, reset current value.
      if (identity != null) {
         urls.setIdentity(null);
      }
      // if active scan for offset, reset current value.
      if (offsets != null) {
         urls.setPendingOffset(0);
      }
      if (position != null) {
         urls.setPendingPosition(-1);
      }
      // set up scanner
      StringBuilder scope = new StringBuilder();
      boolean instr = false;
      boolean active = true;

      while (true) {
         switch (ch = nextChar()) {
         case -1: // EOF
            // if no root object / array position was found then return EOF.
            if ((bracketResult == -1) && (braceResult == -1)) {
               // Results are always {line, column, offset, '[' or '{' or -1}. Here -1 means no
               // root container was seen.
               return new int[] { line, column, offset, -1 };
            }
            // otherwise resume at the found root object / array position.
            state = conf;
            break;
         case '\"':
            // On the closing quote the buffer holds the full key path. Only keys match, since
            // active is false while a value string is read.
            if (instr) {
               if (active) {
                  // Each path is taken once; a repeated key is ignored because its bit is already
                  // in state.
                  if (((state & FLAG_BIT_1) == 0) && bufferMatches(rows, scope)) {
                     urls.setIncludeRows(this.readBooleanValue());
                     state |= FLAG_BIT_1; // set bit 1
                  } else if (((state & FLAG_BIT_2) == 0) && bufferMatches(identity, scope)) {
                     urls.setIdentity(this.readStringValue());
                     state |= FLAG_BIT_2; // set bit 2
                  } else if (wrap && ((state & FLAG_BIT_4) == 0) && bufferMatches(offsets, scope)) {
                     // The value has been consumed here, so the key segment is dropped as a
                     // following ',' would do: "/p/offset" becomes "/p/".
                     urls.setPendingOffset(this.readIntValue());
                     state |= FLAG_BIT_4; // set bit 4
                     // keep the path up to the last component
                     scope.setLength(lastIndexOf(scope, '/') + 1);
                  } else if (wrap && ((state & FLAG_BIT_8) == 0) && bufferMatches(position, scope)) {
                     urls.setPendingPosition(this.readIntValue());
                     state |= FLAG_BIT_8; // set bit 8
                     // keep the path up to the last component
                     scope.setLength(lastIndexOf(scope, '/') + 1);
                  } else if (((state & FLAG_BIT_16) == 0) && bufferMatches(basePath, scope)) {
                     // Only the container that follows the base path key counts. Earlier root
                     // positions are discarded and the next '{' or '[' is recorded.
                     state |= FLAG_BIT_16; // set bit 16
                     bracketResult = -1;
                     braceResult = -1;
                     while ((bracketResult == -1) && (braceResult == -1)) {
                        switch ((ch = nextChar())) {
                        case -1: // EOF before the target object / array
                           return new int[] { line, column, offset, -1 };
                        case '{':
                           // The position before the bracket is stored, so its offset is the count
                           // of preceding characters and skipping that many lands just before it.
                           braceLine = prevLine;
                           braceColumn = prevColumn;
                           braceOffset = prevOffset;
                           braceResult = ch;
                           break;
                        case '[':
                           bracketLine = prevLine;
                           bracketColumn = prevColumn;
                           bracketOffset = prevOffset;
                           bracketResult = ch;
                           break;
                        }
                     }
                     // The container opens a path level, as the '{' and '[' cases below do.
                     scope.append('/');
                  }
               }
               active = true;
            }
            instr = !instr;
            break;
         // The escaped character is kept with its backslash, so an escaped quote neither ends the
         // string nor flips instr. Key paths must therefore match the raw escaped form.
         case '\\':
            // skip escaped char
            scope.append('\\');
            ch = nextChar();
            if (ch != -1) {
               scope.append((char) ch);
            }
            break;
         // open a new path level outside of strings
         case '{':
            if (instr) {
               scope.append((char) ch);
               break;
            }
            // Without a base path, the first '{' and the first '[' are kept as root candidates.
            if ((basePath == null) && (braceResult == -1)) {
               braceLine = prevLine;
               braceColumn = prevColumn;
               braceOffset = prevOffset;
               braceResult = ch;
            }
            scope.append('/');
            active = true;
            break;
         case '[':
            if (instr) {
               scope.append((char) ch);
               break;
            }
            if ((basePath == null) && (bracketResult == -1)) {
               bracketLine = prevLine;
               bracketColumn = prevColumn;
               bracketOffset = prevOffset;
               bracketResult = ch;
            }
            scope.append('/');
            active = true;
            break;
         case '}':
         case ']':
            if (instr) {
               if (active) {
                  scope.append((char) ch);
               }
               break;
            }
            // Closing a level drops the last '/' and what follows it: "/a/b" becomes "/a".
            scope.setLength(lastIndexOf(scope, '/'));
            active = true;
            break;
         case ':':
            if (instr) {
               if (active) {
                  scope.append((char) ch);
               }
            } else {
               // After a key's ':' the value is not added to the path until a closing quote, ','
               // or bracket sets active again.
               active = false;
            }
            break;
         case ',':
            if (instr) {
               if (active) {
                  scope.append((char) ch);
               }
               break;
            }
            // Keep the parent prefix for the next key: "/a/b" becomes "/a/".
            scope.setLength(lastIndexOf(scope, '/') + 1);
            active = true;
            break;
         default:
            if (instr && active) {
               scope.append((char) ch);
            }
            break;
         } // switch

         if ((state == conf)) {
            // Both candidates can be known at this point. With findAnyTarget the one earlier in
            // the input wins; otherwise an array is preferred.
            if (findAnyTarget && (bracketResult != -1) && (braceResult != -1) && (braceOffset < bracketOffset)) {
               return resumeAtBrace(cis);
            } else if (bracketResult != -1) {
               return resumeAtBracket(cis);
            } else if (braceResult != -1) {
               return resumeAtBrace(cis);
            }
         }
      } // while
   }

   /**
    * Skips scanner to current bracket start offset.
    *
    * @param cis instance of caching UTF-8 input stream
    * @return the token position array containing line, column, offset, and '['
    * @throws IOException
    */
   private final int[] resumeAtBracket(CachingInputStream cis) throws IOException {
      skipBytes(cis, bracketOffset);
      return new int[] { bracketLine, bracketColumn, bracketOffset, '[' };
   }

   /**
    * Skips scanner to current brace start offset.
    *
    * @param cis instance of caching UTF-8 input stream
    * @return the token position array containing line, column, offset, and '{'
    * @throws IOException
    */
   private final int[] resumeAtBrace(CachingInputStream cis) throws IOException {
      skipBytes(cis, braceOffset);
      return new int[] { braceLine, braceColumn, braceOffset, '{' };
   }

   /**
    * Skips the given number of UTF-8 characters forward.
    *
    * @param cis  the UTF-8 input stream to skip within.
    * @param skip number of UTF-8 characters to skip
    * @throws IOException
    */
   private final void skipBytes(CachingInputStream cis, int skip) throws IOException {
      cis.initStream();
      // Offsets count decoded characters, so bytes are skipped by UTF-8 sequence length. A lead
      // byte 110xxxxx takes one more byte, 1110xxxx (e.g. 0xE2) two, and 11110xxx three.
      while (skip-- > 0) {
         final int ch = cis.read();
         if ((ch & 0B10000000) != 0) {
            cis.read();
            if ((ch & 0B00100000) != 0) {
               cis.read();
               if ((ch & 0B00010000) != 0) {
                  cis.read();
               }
            }
         }
      } // while
   }

   private final boolean bufferMatches(String str, StringBuilder buf) {
      int l = buf.length();
      if ((str == null) || (str.length() != l)) {
         return false;
      }
      for (int i = 0; i < l; i++) {
         if (str.charAt(i) != buf.charAt(i))
            return false;
      }
      return true;
   }

   /**
    * Returns 0, not -1, when c is absent.
    */
   private final int lastIndexOf(StringBuilder buf, char c) {
      for (int i = buf.length() - 1; i >= 0; i--) {
         if (buf.charAt(i) == c)
            return i;
      }
      return 0;
   }

   /**
    * Skips to the ':' and the opening quote, then returns the characters up to the next quote;
    * escapes are not decoded.
    */
   private final String readStringValue() throws IOException {
      int ch;
      while (((ch = nextChar()) != ':') && (ch != -1))
         ;
      while ((ch != '\"') && (ch != -1))
         ch = nextChar();
      StringBuilder buf = new StringBuilder();
      while (((ch = nextChar()) != '\"') && (ch != -1))
         buf.append((char) ch);
      return buf.toString();
   }

   private final int readIntValue() throws IOException {
      int ch;
      // locate the ':' char
      while (((ch = nextChar()) != ':') && (ch != -1))
         ;
      // locate the digit char
      while (((ch < '0') || (ch > '9')) && (ch != -1))
         ch = nextChar();
      // read and return the digits (int value)
      int iv = 0;
      // Only decimal digits are accumulated, and the first non-digit after them is consumed too:
      // "12," yields 12 and uses up the ','.
      while ((ch >= '0') && (ch <= '9')) {
         iv = iv * 10 + (ch - '0');
         ch = nextChar();
      }
      return iv;
   }

   private final boolean readBooleanValue() throws IOException {
      int ch;
      // locate the ':' char
      while (((ch = nextChar()) != ':') && (ch != -1))
         ;
      // locate the 't' , 'n' or 'f' char
      while (((ch != 't') && (ch != 'f') && (ch != 'n')) && (ch != -1))
         ch = nextChar();
      // null reads as false; any other token raises error 9812.
      switch (ch) {
      case 't':
         // read 'rue'
         ch = nextChar();
         if (!((ch == 'r') && (nextChar() == 'u') && (nextChar() == 'e'))) {
            throw PhoenixErrors.createError(9812);
         }
         return true;
      case 'f':
         // read 'alse'
         ch = nextChar();
         if (!((ch == 'a') && (nextChar() == 'l') && (nextChar() == 's') && (nextChar() == 'e'))) {
            throw PhoenixErrors.createError(9812);
         }
         return false;
      case 'n':
         // read 'ull'
         ch = nextChar();
         if (!((ch == 'u') && (nextChar() == 'l') && (nextChar() == 'l'))) {
            throw PhoenixErrors.createError(9812);
         }
         return false;
      }
      throw PhoenixErrors.createError(9812);
   }

   /**
    * prev* hold the position before this character, which the bracket handlers use as the resume
    * point. '\r' advances the offset but not the column.
    */
   private final int nextChar() throws IOException {
      // save the previous input position here
      prevLine = line;
      prevColumn = column;
      prevOffset = offset;
      if (pushedBack != -1) {
         int result = pushedBack;
         pushedBack = -1;
         return result;
      }
      int result = reader.read();
      ++offset;
      switch (result) {
      case '\n':
         ++line;
         column = 0;
         break;
      case -1:
      case '\r':
         break;
      default:
         ++column;
      }
      return result;
   }
}
