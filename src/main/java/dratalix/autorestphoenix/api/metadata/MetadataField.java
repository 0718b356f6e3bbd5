/*
 * Describes one column of a table, optionally as a member of a complex owner, for value
 * conversion. The constructors snapshot the record's flags, a size, a scale, and the type's
 * converter and DataType, and most other getters delegate straight to the ColumnBase record.
 * Width, scale and storage size come from the snapshot when the position is non-negative and from
 * the record otherwise, and readValue and convertValue pass those numbers to a converter. The
 * flags are copied by value, so setSuppressed changes this field only, not its record.
 */
package dratalix.autorestphoenix.api.metadata;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.ValueFactory;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.convert.Converter;

public class MetadataField extends MetadataItem
{
  static String cv = "$Revision: #8 $";
  private final Table schema;
  private final ColumnBase record;
  private final MetaComplex owner;
  private int ordinal;
  
  private final short position;
  private final short kind;
  private final int size;
  private final DataType dataType;
  private int flags;
  /**
   * Taken from the ColumnField record itself, not from the ColumnMapping constructor argument,
   * which only feeds position, size and kind.
   */
  FieldMapping mapping;
  private Converter<?> converter;

  public MetadataField(String name, Table schema, ColumnBase col, int ordinal, ColumnMapping mapping)
  {
    super.name = name;
    this.schema = schema;
    this.record = col;
    this.ordinal = ordinal;
    this.owner = null;
    // The record must be both a ColumnField and a ColumnDefinition; otherwise one of these casts
    // throws ClassCastException.
    this.mapping = ((ColumnField)col).mapping;
    this.flags = col.getFlags();
    ColumnDefinition defn = (ColumnDefinition)getRecord();
    this.position = positionOf(defn, mapping);
    this.size = sizeOf(schema, defn, mapping);
    this.kind = kindOf(defn, mapping);
    this.converter = defn.getType().getConverter();
    this.dataType = defn.getType().getDataType();
  }

  /**
   * Same as the other constructor except that the owning complex is recorded.
   */
  public MetadataField(String name, Table schema, ColumnBase col, MetaComplex owner, int ordinal, ColumnMapping mapping)
  {
    super.name = name;
    this.schema = schema;
    this.record = col;
    this.ordinal = ordinal;
    this.owner = owner;
    this.mapping = ((ColumnField)col).mapping;
    this.flags = col.getFlags();
    ColumnDefinition defn = (ColumnDefinition)getRecord();
    this.position = positionOf(defn, mapping);
    this.size = sizeOf(schema, defn, mapping);
    this.kind = kindOf(defn, mapping);
    this.converter = defn.getType().getConverter();
    this.dataType = defn.getType().getDataType();
  }

  /**
   * The position is the type code, with or without a mapping (the mapping's position is its key
   * ordinal, not this), so a field read back from a map sizes itself as the field that wrote it.
   * A negative position makes the accessors below delegate to the record.
   */
  private static short positionOf(ColumnDefinition record, ColumnMapping mapping)
  {
    return (short)record.getType().getTypeCode();
  }

  /**
   * kind is the scale: the record's, or the mapping's when there is one. getScale reads it back
   * when the field is positional; whether it is required comes from the record.
   */
  private static short kindOf(ColumnDefinition record, ColumnMapping mapping)
  {
    if (mapping == null) {
      return (short)record.scale;
    }

    return (short)mapping.getKind();
  }

  private static int sizeOf(Table schema, ColumnDefinition col, ColumnMapping mapping)
  {
    // A mapping's size wins; otherwise type kind 1 takes the column width, kind 2 the type
    // precision, and any other kind the size the driver's type map lists for the type code.
    if (mapping != null) {
      return mapping.getSize();
    }

    switch (col.getType().getKind())
    {
    case 1:
      return col.getWidth();
    case 2:
      return col.getTypePrecision();
    }
    return schema.database.context.database.driver.getTypeMap().lookupColumn(col.getTypeCode()).getSize();
  }

  public boolean isHidden()
  {
    return (this.flags & 0x8000) != 0;
  }

  public boolean isReadOnly()
  {
    return (this.flags & 0x10000) != 0;
  }

  public void setSuppressed(boolean value)
  {
    // Clears bit 0x20000 with the mask, then sets it again only when value is true, keeping the
    // other flag bits; e.g. flags 0x28000 with false become 0x8000, still hidden but no longer
    // suppressed.
    this.flags = (this.flags & 0xFFFDFFFF | (value ? 131072 : 0));
  }

  public boolean isSuppressed()
  {
    return (this.flags & 0x20000) != 0;
  }

  public DataType getDataType()
  {
    return this.dataType;
  }

  public int getOrdinalCount()
  {
    return this.record.getTypeCode();
  }

  public FieldMapping getMapping()
  {
    return this.mapping;
  }

  public ColumnBase getRecord()
  {
    return this.record;
  }

  public Table getSchema()
  {
    return this.schema;
  }

  public boolean isPositional()
  {
    return this.position >= 0;
  }

  public boolean isRequired()
  {
    return this.record.isRequired();
  }

  public int getWidth()
  {
    return (this.position < 0) ? this.record.getWidth() : this.size;
  }
  
  public MetaComplex getOwner()
  {
    return this.owner;
  }

  public int getScale()
  {
    return (this.position < 0) ? this.record.getTypeScale() : this.kind;
  }

  public int getStorageSize()
  {
    return (this.position < 0) ? this.record.getTypePrecision() : this.size;
  }

  public int getIndex()
  {
    return this.ordinal;
  }

  public String getNativeName()
  {
    return this.record.getNativeName();
  }

  public short getFlagsValue()
  {
    return this.position;
  }

  public String getSqlName()
  {
    return this.record.getNativeName();
  }

  public int getCardinality()
  {
    return this.record.getTypeCode();
  }

  public boolean isComputed()
  {
    return this.record.isComputed();
  }

  public boolean isInsertable()
  {
    return this.record.isInsertable();
  }

  public boolean isGenerated()
  {
    return this.record.isGenerated();
  }

  public boolean hasOption(int option)
  {
    return this.record.hasOption(option);
  }

  public boolean hasFeature(int feature)
  {
    return this.record.hasFeature(feature);
  }

  public boolean isSameField(MetadataField other)
  {
    // Two fields match only when their names are equal and their records report equivalence; owner
    // and ordinal are not compared.
    if ((this.name.equals(other.name)) && (this.record.isEquivalent(other.record))) {
      return true;
    }
    return false;
  }
  
  public String getLabel()
  {
    return this.record.getLabel();
  }

  public int getPrimaryOrdinal()
  {
    return this.record.getPrimaryOrdinal();
  }

  public void setCount(int value)
  {
    this.record.setCount(value);
  }

  public String getParentName()
  {
    return this.record.getParentName();
  }

  /**
   * FieldBindingRegistry caches indexes, so an ordinal changed here shows in its getOrdinals only
   * after the next addBinding clears that cache.
   */
  public void setOrdinal(int value) {
    this.ordinal = value;
  }

  public boolean isInPackage()
  {
    return this.record.isInPackage();
  }

  public boolean isConverterApplicable()
  {
    // True only when the table has a key and this field's mapping applies to it.
    return (this.schema.key != null) && (this.mapping.appliesTo(this.schema.key));
  }

  @Override
  public String toString()
  {
    // The format is table.field, then '*' (or '&' when suppressed) with the primary ordinal if it
    // is non-negative, then the native name in parentheses and any mapping description in
    // brackets, e.g. "ORDERS.ID*0(order_id)".
    StringBuilder b = new StringBuilder();
    b.append(((MetadataItem)this.schema).name).append('.').append(super.name);
    int pp = this.record.getPrimaryOrdinal();
    if (pp >= 0) {
      b.append(isSuppressed() ? '&' : '*').append(pp);
    }
    b.append("(").append(this.record.getNativeName()).append(')');
    if (this.mapping != null) {
      b.append(" [").append(this.mapping.getDescription()).append(']');
    }
    return b.toString();
  }

  public void setConverter(Converter<?> conv)
  {
    this.converter = conv;
  }

  public Object readValue(AbstractSession session, DataRow input)
  {
    // Uses the converter chosen at construction, or the one set later through setConverter.
    return this.converter.convert(session, this, input, getWidth(), getScale());
  }

  public Object convertValue(AbstractSession session, Converter<?> conv, Object input)
  {
    // Wraps the raw input as a value of this field's DataType first, then converts it with the
    // given converter instead of the field's own.
    return conv.convert(session, this, ValueFactory.INSTANCE.forceValue(getName(), this.dataType, input), getWidth(), getScale());
  }
}
