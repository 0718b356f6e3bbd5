package dratalix.autorestphoenix.api.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.autorestphoenix.api.type.DataType2;
import dratalix.autorestphoenix.api.type.DataType3;

/**
 * Mapping of one native field to a column: a Column, Jsonify or Position element with the
 * native path, the mapped name, the key position and the size and scale the column gets.
 */
class ColumnMapping extends MappingElement
{
  /** Native path of the field. */
  final FieldMapping column;

  private final boolean positional;
  private final boolean jsonified;
  private final int position;
  private final int kind;
  private final int size;

  private ColumnMapping(FieldMapping column, boolean positional, boolean jsonified, int position, int kind, int size)
  {
    this.column = column;
    this.positional = positional;
    this.jsonified = jsonified;
    this.position = position;
    this.kind = kind;
    this.size = size;
  }

  /** A Position element: the element number column of a list. */
  boolean isPositional()
  {
    return this.positional;
  }

  /** A Jsonify element or a jsonify attribute: the field as one JSON text column. */
  boolean isJsonified()
  {
    return this.jsonified;
  }

  /** Position in the table key, -1 when the column is not a key part. */
  int getPosition()
  {
    return this.position;
  }

  /** The scale of the column. */
  int getKind()
  {
    return this.kind;
  }

  /** The length or precision of the column. */
  int getSize()
  {
    return this.size;
  }

  /**
   * Reads a Column, Jsonify or Position element; the reader sits on its start tag and is left
   * on its end tag. Size and scale not given default to those of the named data type.
   */
  static ColumnMapping read(XMLStreamReader parser, DataType3<?> dataType) throws XMLStreamException
  {
    String element = parser.getLocalName();
    String typeName = parser.getAttributeValue(null, DATA_TYPE);
    DataType2 type = typeName == null || dataType == null ? null : dataType.lookup(typeName);
    int size = MetadataItem.readInt(parser, null, LENGTH,
        MetadataItem.readInt(parser, null, PRECISION, type == null ? 0 : type.getPrecision()));
    int scale = MetadataItem.readInt(parser, null, SCALE, type == null ? 0 : type.getScale());
    boolean json = JSONIFY_ELEMENT.equals(element)
        || Boolean.parseBoolean(parser.getAttributeValue(null, JSONIFY_ATTRIBUTE));
    ColumnMapping result = new ColumnMapping(FieldMapping.parse(parser.getAttributeValue(null, NATIVE)),
        POSITION.equals(element), json, MetadataItem.readInt(parser, null, KEY, -1), scale, size);
    result.name = FieldMapping.decodeName(parser.getAttributeValue(null, RENAME));
    for (int depth = 1; depth > 0;)
    {
      int ev = parser.next();
      if (ev == XMLStreamConstants.START_ELEMENT)
        depth++;
      else if (ev == XMLStreamConstants.END_ELEMENT)
        depth--;
    }
    return result;
  }

  /**
   * Writes the element for a column of a mapped table, as read reads it back.
   */
  static void write(MetadataField column, DataType3<?> dataType, ConfigWriter writer) throws XMLStreamException
  {
    ColumnBase record = column.getRecord();
    writer.startElement(record.isPositional() ? POSITION : record.isJsonified() ? JSONIFY_ELEMENT : COLUMN);
    if (column.getMapping() != null)
      writer.addAttribute(NATIVE, column.getMapping().getDottedName());
    writer.addAttribute(RENAME, FieldMapping.encodeName(column.getName()));
    if (column.getPrimaryOrdinal() >= 0)
      writer.addIntAttribute(KEY, column.getPrimaryOrdinal());
    if (column.isReadOnly())
      writer.addBooleanAttribute(READ_ONLY, true);
    writer.addIntAttribute(LENGTH, column.getStorageSize());
    writer.addIntAttribute(SCALE, column.getScale());
    writer.endElement();
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append(this.positional ? "[position=" : this.jsonified ? "[jsonify=" : "[column=");
    buf.append(this.column).append("][mapped=");
    FieldMapping.appendName(buf, this.name, true);
    buf.append(']');
    if (this.position >= 0)
      buf.append("[key=").append(this.position).append(']');
    return buf.toString();
  }
}
