package dratalix.jdbc.pxrest.scanner;

import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.jdbc.pxrest.adapter.SqlTypeMapper;

/**
 * Grammar: name, optional <label>, then either [n] for an array or
 * {type(precision,scale)<mapLabel>,format} for a map. A backslash escapes the next char in name,
 * label, map label and format. Example: col<Col>{Decimal(10,2)} gives name col, label Col, type
 * Decimal, precision 10, scale 2.
 */
public class ColumnTypeSpec {

  private final String name;
  private final String label;
  private final String typeName;
  private final String mapLabel;
  private final String mapFormat;

  private final ColumnType sqlType;
  // -1 for a map, -2 for neither array nor map, else the array length
  private final int arrayLength;
  private final int precision;
  private final int scale;

  private ColumnType elementType = null;

  // perform parsing of the grammar of the type spec
  public ColumnTypeSpec(String typeSpec) throws PhoenixException {

    // the chars we encountered
    final StringBuilder bName = new StringBuilder();
    final StringBuilder bLabel = new StringBuilder();
    final StringBuilder bTypeName = new StringBuilder();
    final StringBuilder bMapLabel = new StringBuilder();
    final StringBuilder bMapFormat = new StringBuilder();
    // -2 means never opened. -1 means opened but no digit seen yet. bArrayLength also becomes -1
    // once a map starts.
    int bPrecision = -2;
    int bScale = -2;
    int bArrayLength = -2;

    // the opening char that still waits to be closed
    char postponed = ' ';

    ParseState state = ParseState.NAME;
    for (int inpIx = 0; inpIx < typeSpec.length(); inpIx++) {
      char c = typeSpec.charAt(inpIx);
      switch (state) {
        case NAME:
          // escaped values
          if (c == '\\' && inpIx < typeSpec.length() - 1) {
            // The escape is taken only when a char follows. A backslash as the last char is
            // appended literally.
            bName.append(typeSpec.charAt(inpIx += 1));
            continue;
          }
          switch (c) {
            case '<':
              state = ParseState.LABEL;
              postponed = '<';
              break;
            case '[':
              state = ParseState.ARRAY;
              postponed = '[';
              break;
            case '{':
              // a map without a name gets the name ~
              if (bName.length() == 0) {
                bName.append('~');
              }
              state = ParseState.MAP;
              postponed = '{';
              break;
            default:
              bName.append(c);
          }
          break;

        case LABEL:
          // escaped values
          if (c == '\\' && inpIx < typeSpec.length() - 1) {
            bLabel.append(typeSpec.charAt(inpIx += 1));
            continue;
          }
          switch (c) {
            case '>':
              // done
              state = ParseState.ARRAY_OR_MAP;
              postponed = ' ';
              break;
            default:
              bLabel.append(c);
          }
          break;

        case ARRAY_OR_MAP:
          switch (c) {
            case '[':
              state = ParseState.ARRAY;
              postponed = '[';
              break;
            case '{':
              state = ParseState.MAP;
              postponed = '{';
              break;
            default:
              throw PhoenixErrors.createError(9802, new Object[] {inpIx, typeSpec});
          }
          break;

        case ARRAY:
          // Entering the array state resets the -2 sentinel, so [] yields length 0 and [12] yields
          // 12.
          if (bArrayLength < 0) {
            bArrayLength = 0;
          }
          switch (c) {
            case ']':
              // ending the array
              state = ParseState.DONE;
              postponed = ' ';
              break;
            default:
              // number inside of array
              if (c < '0' || c > '9') {
                throw PhoenixErrors.createError(9801, new Object[] {inpIx, typeSpec});
              }
              // Digits accumulate left to right: [12] gives 1, then 1*10+2 = 12.
              bArrayLength = (bArrayLength) * 10 + c - '0';
          }
          break;

        case MAP:
          // Every char inside braces marks the spec as a map, even when the braces are empty.
          bArrayLength = -1;
          switch (c) {
            case '}':
              state = ParseState.DONE;
              postponed = ' ';
              break;
            case '<':
              state = ParseState.MAP_LABEL;
              postponed = '<';
              break;
            case '(':
              state = ParseState.PRECISION;
              postponed = '(';
              // set the value to an invalid value
              // that is negative but signal the first value
              bPrecision = -1;
              break;
            case ',':
              state = ParseState.MAP_FORMAT;
              // no postponed yet
              break;
            default:
              // default is the type name
              bTypeName.append(c);
          }
          break;

        case PRECISION:
          switch (c) {
            case ')':
              // guard against () for no precision/scale specified
              if (bPrecision == -1) {
                throw PhoenixErrors.createError(9803, new Object[] {inpIx, typeSpec});
              }
              state = ParseState.MAP_LABEL_OR_FORMAT_OR_END;
              // The brace of the map is still open after the parentheses, so it becomes the
              // pending char again.
              postponed = '{';
              break;
            case ',':
            case '.':
              // Both separators are taken, as in the column types: the map key writer puts a '.'
              // guard against (,scale) for no precision specified
              if (bPrecision == -1) {
                throw PhoenixErrors.createError(9803, new Object[] {inpIx, typeSpec});
              }
              state = ParseState.SCALE;
              // no postponed yet
              // signal a need to set the scale
              bScale = -1;
              break;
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
              // signal that the first value has been seen by leaving bPrecision
              // at 0 or above
              bPrecision = (bPrecision < 0 ? 0 : bPrecision * 10) + c - '0';
              break;
            default:
              // no other type data allowed
              throw PhoenixErrors.createError(9805, new Object[] {inpIx, typeSpec});
          }
          break;

        case SCALE:
          switch (c) {
            case ')':
              // guard against (,) for not scale specified
              if (bScale == -1) {
                throw PhoenixErrors.createError(9804, new Object[] {inpIx, typeSpec});
              }
              state = ParseState.MAP_LABEL_OR_FORMAT_OR_END;
              postponed = '{';
              break;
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
              // signal that the first value has been seen by leaving bScale
              // at 0 or above
              bScale = (bScale < 0 ? 0 : bScale * 10) + c - '0';
              break;
            default:
              // no other type data allowed
              throw PhoenixErrors.createError(9805, new Object[] {inpIx, typeSpec});
          }
          break;

        case MAP_LABEL_OR_FORMAT_OR_END:
          switch (c) {
            case '}':
              state = ParseState.DONE;
              postponed = ' ';
              break;
            case ',':
              state = ParseState.MAP_FORMAT;
              break;
            case '<':
              state = ParseState.MAP_LABEL;
              postponed = '<';
              break;
            default:
              throw PhoenixErrors.createError(9805, new Object[] {inpIx, typeSpec});
          }
          break;

        case MAP_LABEL:
          // escaped values
          if (c == '\\' && inpIx < typeSpec.length() - 1) {
            bMapLabel.append(typeSpec.charAt(inpIx += 1));
            continue;
          }
          switch (c) {
            case '>':
              // done
              state = bMapFormat.length() == 0 ? ParseState.MAP_END_OR_FORMAT : ParseState.MAP_END;
              postponed = '{';
              break;
            default:
              bMapLabel.append(c);
          }
          break;

        case MAP_END_OR_FORMAT:
          switch (c) {
            case '}':
              state = ParseState.DONE;
              postponed = ' ';
              break;
            case ',':
              state = ParseState.MAP_FORMAT;
              break;
            default:
              throw PhoenixErrors.createError(9805, new Object[] {inpIx, typeSpec});
          }
          break;

        // '<' starts a label only if no label was read yet. Any other '<' becomes part of the
        // format, as in {Int,fmt<key>}.
        case MAP_FORMAT:
          // escaped values
          if (c == '\\' && inpIx < typeSpec.length() - 1) {
            bMapFormat.append(typeSpec.charAt(inpIx += 1));
            continue;
          }
          if (c == '<' && bMapLabel.length() == 0) {
            // a label may follow the format
            state = ParseState.MAP_LABEL;
          } else if (c == '}') {
            state = ParseState.DONE;
            postponed = ' ';
          } else {
            bMapFormat.append(c);
          }
          break;

        case MAP_END:
          if (c == '}') {
            state = ParseState.DONE;
            postponed = ' ';
            break;
          }
          throw PhoenixErrors.createError(9805, new Object[] {inpIx, typeSpec});

        case DONE:
          throw PhoenixErrors.createError(9805, new Object[] {inpIx, typeSpec});

        default:
          break;
      }
    }

    // if the postponed char is still pending then the definition is not closed
    if (postponed != ' ') {
      // Catches unclosed specs such as name<label, name[3 or name{Int.
      throw PhoenixErrors.createError(9806, new Object[] {Character.toString(postponed), typeSpec});
    }

    if (bPrecision == -1) {
      throw PhoenixErrors.createError(9803, new Object[] {Character.toString(postponed), typeSpec});
    }

    if (bScale == -1) {
      throw PhoenixErrors.createError(9804, new Object[] {Character.toString(postponed), typeSpec});
    }

    this.name = bName.toString();
    this.label = bLabel.length() == 0 ? null : bLabel.toString();
    // Only maps (bArrayLength -1) get a type name. An empty one defaults to VarChar, so {} gives
    // name ~ and type VarChar.
    this.typeName = bArrayLength != -1 ? null : bTypeName.length() == 0 ? "VarChar" : bTypeName.toString();
    this.mapLabel = this.typeName == null || bMapLabel.length() == 0 ? null : bMapLabel.toString();
    this.mapFormat = this.typeName == null || bMapFormat.length() == 0 ? null : bMapFormat.toString();
    this.arrayLength = bArrayLength;
    // for time types the given precision is kept as the scale
    if (this.typeName != null && this.typeName.toLowerCase().startsWith("time")) {
      // The check is case-insensitive, so Timestamp(3) gives precision 0 and scale 3.
      this.precision = 0;
      this.scale = bPrecision < 0 ? 0 : bPrecision;
    }
    // non time types have zero precision/scale unless specified
    else {
      this.precision = bPrecision < 0 ? 0 : bPrecision;
      this.scale = bScale < 0 ? 0 : bScale;
    }

    // Positive lengths fall into default. 0 means an array written as [], -1 a map, and -2
    // neither.
    switch (bArrayLength) {
      // arrays with a known size get a sized list type
      default:
        this.elementType = new ColumnType(bArrayLength);
        break;

      // maps and open lists use the shared placeholders
      case -1:
        this.elementType = ColumnType.MAP;
        break;

      case 0:
        this.elementType = ColumnType.LIST;
        break;

      // neither an array nor a map
      case -2:
        break;
    }

    // Non-null only for maps. Arrays and plain names have no SQL type.
    this.sqlType = this.typeName == null ? null : new ColumnType(SqlTypeMapper.forName(this.typeName), this.precision,
      this.scale, true, this.mapFormat);
  }

  // escape a string that would be recognized as special chars in a spec
  public static String escapeSpecialChars(String text) {
    // Escapes the chars the NAME and LABEL states treat as special, so a[b becomes a\[b and parses
    // back to a[b. Parentheses and commas are not escaped.
    StringBuilder result = new StringBuilder();
    for (int ix = 0; ix < text.length(); ix++) {
      char c = text.charAt(ix);
      switch (c) {
        case '<':
        case '>':
        case '[':
        case ']':
        case '{':
        case '}':
        case '\\':
          result.append('\\');
      }
      // Returns the same instance when nothing was escaped, because only added backslashes change
      // the length.
      result.append(c);
    }
    // return the original if there were no special chars
    return result.length() == text.length() ? text : result.toString();
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getMapLabel() {
    return mapLabel;
  }

  public String getMapFormat() {
    return mapFormat;
  }

  /**
   * Read-only check for whether the type has been defined as an array or not.
   */
  public boolean isArray() {
    return arrayLength >= 0;
  }

  public boolean isUnbounded() {
    // True exactly for the map case (arrayLength -1), not for an array written as [].
    return arrayLength == -1;
  }

  public int getArrayLength() {
    // Both the map and the plain name give 0 here.
    return Math.max(0, arrayLength);
  }

  public int getPrecision() {
    return precision;
  }

  public int getScale() {
    return scale;
  }

  public void setElementType(ColumnType elementType) {
    // Replaces the element type the constructor derived from the array length.
    this.elementType = elementType;
  }

  public ColumnType getElementType() {
    return elementType;
  }

  public ColumnType getSqlType() {
    return sqlType;
  }

  // valid states of the above grammar
  private static enum ParseState {
    NAME, // parsing the name
    LABEL, // parsing the label
    ARRAY_OR_MAP, // parsing the [] or {}
    MAP, // parsing the map
    ARRAY, // parsing the array
    PRECISION, // reading the precision
    SCALE, // reading the scale
    MAP_LABEL_OR_FORMAT_OR_END, // next element after a type, format
    MAP_LABEL, // reading the key value
    MAP_FORMAT, // reading the map format for a type
    MAP_END_OR_FORMAT, // after a label is ended with a type given
    MAP_END, // after the format is ended
    DONE // the definition has ended with a ] or }
  }
}
