package dratalix.autorestphoenix.api.metadata;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.type.TypeInfo;

/**
 * A scalar field of a native object: size, scale, key position and the flag bits below. The
 * type itself belongs to the subclass (getTypeCode).
 */
public abstract class ColumnBase extends ColumnField
{
  protected static final int REQUIRED = 0x1;
  protected static final int UNIQUE = 0x2;
  protected static final int INDEXED = 0x8;
  protected static final int FOREIGN = 0x10;
  protected static final int COMPUTED = 0x20;
  protected static final int GENERATED = 0x40;
  protected static final int INSERTABLE = 0x80;
  protected static final int POSITIONAL = 0x100;
  protected static final int JSONIFIED = 0x200;
  protected static final int ECHOED = 0x400;
  protected static final int VIRTUAL = 0x800;
  protected static final int MANDATORY = 0x1000;
  protected static final int HIDDEN = 0x8000;
  protected static final int READ_ONLY = 0x10000;
  protected static final int KEY_FIELD = 0x40000;
  protected static final int LAST = 0x80000;

  protected TypeInfo typeInfo;
  protected int length;
  protected int displaySize;
  protected int scale;
  protected int flags = INSERTABLE;
  /** Position of the field among the fields of its object. */
  protected int position;
  /** Ordinal of the field in the mapped table key, -1 when it is not a key column. */
  protected int keyOrdinal = -1;
  /** Object the field belongs to. */
  protected DefinitionBase definition;
  /** Type name the field was created with. */
  protected String typeName;
  /** Filter operators the service supports on this field, as bits. */
  protected int supportedOperators;
  /** Value sent for the field when the query gives none, or null. */
  protected String defaultValue;
  /** Position of the field among the request parameters, -1 when it is none. */
  protected int index = -1;
  /** Capacity and scale the type was declared with; init applies them again. */
  protected long typeLength;
  protected int typeIndex;

  protected ColumnBase(TargetTable parent, String name)
  {
    super(parent, name);
    this.typeName = name;
    this.definition = parent == null ? null : parent.getDefinition();
  }

  protected ColumnBase(DefinitionBase definition, ColumnBase source)
  {
    super(source);
    this.definition = definition;
    this.typeInfo = source.typeInfo;
    this.length = source.length;
    this.displaySize = source.displaySize;
    this.scale = source.scale;
    this.flags = source.flags;
    this.position = source.position;
    this.keyOrdinal = source.keyOrdinal;
    this.typeName = source.typeName;
    this.supportedOperators = source.supportedOperators;
    this.defaultValue = source.defaultValue;
    this.index = source.index;
    this.typeLength = source.typeLength;
    this.typeIndex = source.typeIndex;
  }

  @Override
  public final boolean isComplex()
  {
    return false;
  }

  /** The java.sql.Types code of the field. */
  public abstract int getTypeCode();

  @Override
  protected abstract ColumnBase copyWith(Map<MetadataItem, String> names, boolean keepSource, int offset);

  protected ColumnBase copyInto(ColumnBase copy, Map<MetadataItem, String> names, boolean keepSource, int offset)
  {
    return (ColumnBase) super.copyInto(copy, names, keepSource, offset);
  }

  /** Same name, type, size, flags and key position. */
  public boolean isEquivalent(ColumnBase other)
  {
    return other != null && isSameText(this.name, other.name) && getTypeCode() == other.getTypeCode()
        && this.length == other.length && this.scale == other.scale && this.flags == other.flags
        && this.keyPosition == other.keyPosition;
  }

  protected static boolean isSameText(String a, String b)
  {
    return a == null ? b == null : a.equals(b);
  }

  public TypeInfo getTypeInfo()
  {
    return this.typeInfo;
  }

  public String getTypeName()
  {
    return this.typeName;
  }

  public int getFlags()
  {
    return this.flags;
  }

  public void setFlags(int value)
  {
    this.flags = value;
  }

  private void setFlag(int bit, boolean value)
  {
    this.flags = value ? this.flags | bit : this.flags & ~bit;
  }

  public boolean hasFeature(int feature)
  {
    return (this.flags & feature) != 0;
  }

  public boolean hasOption(int option)
  {
    return (this.supportedOperators & option) != 0;
  }

  public String getNativeName()
  {
    return getSourceName();
  }

  public int getWidth()
  {
    return this.displaySize;
  }

  public long getMaxLength()
  {
    return this.length;
  }

  public int getTypePrecision()
  {
    return this.length;
  }

  public int getTypeScale()
  {
    return this.scale;
  }

  public boolean isRequired()
  {
    return (this.flags & REQUIRED) != 0;
  }

  public boolean isNullable()
  {
    return (this.flags & REQUIRED) == 0;
  }

  public void setNullable(boolean value)
  {
    setFlag(REQUIRED, !value);
  }

  public boolean isUniqueKey()
  {
    return (this.flags & UNIQUE) != 0;
  }

  public void setUnique(boolean value)
  {
    setFlag(UNIQUE, value);
  }

  public boolean isIndexed()
  {
    return (this.flags & INDEXED) != 0;
  }

  public void setIndexed(boolean value)
  {
    setFlag(INDEXED, value);
  }

  public boolean isForeignKey()
  {
    return (this.flags & FOREIGN) != 0;
  }

  public void setForeignKey(boolean value)
  {
    setFlag(FOREIGN, value);
  }

  public boolean isKeyed()
  {
    return this.keyPosition >= 0;
  }

  public boolean isComputed()
  {
    return (this.flags & COMPUTED) != 0;
  }

  public void setComputed(boolean value)
  {
    setFlag(COMPUTED, value);
  }

  public boolean isGenerated()
  {
    return (this.flags & GENERATED) != 0;
  }

  public void setGenerated(boolean value)
  {
    setFlag(GENERATED, value);
  }

  public boolean isInsertable()
  {
    return (this.flags & INSERTABLE) != 0;
  }

  public void setInsertable(boolean value)
  {
    setFlag(INSERTABLE, value);
  }

  public boolean isPositional()
  {
    return (this.flags & POSITIONAL) != 0;
  }

  public void setPositional(boolean value)
  {
    setFlag(POSITIONAL, value);
  }

  public boolean isJsonified()
  {
    return (this.flags & JSONIFIED) != 0;
  }

  public void setJsonified(boolean value)
  {
    setFlag(JSONIFIED, value);
  }

  public boolean isEchoed()
  {
    return (this.flags & ECHOED) != 0;
  }

  public void setEchoed(boolean value)
  {
    setFlag(ECHOED, value);
  }

  public void setReadOnly(boolean value)
  {
    setFlag(READ_ONLY, value);
  }

  public void setHidden(boolean value)
  {
    setFlag(HIDDEN, value);
  }

  public boolean isVirtual()
  {
    return (this.flags & VIRTUAL) != 0;
  }

  /** A virtual field is a request parameter only; the response does not carry it. */
  public void setVirtual(boolean value)
  {
    setFlag(VIRTUAL, value);
  }

  public boolean isMandatory()
  {
    return (this.flags & MANDATORY) != 0;
  }

  /** A mandatory field must be given a value by every query. */
  public void setMandatory(boolean value)
  {
    setFlag(MANDATORY, value);
  }

  public boolean isKeyField()
  {
    return (this.flags & KEY_FIELD) != 0;
  }

  /** Marks the key member of a map or the field that keys its element. */
  public void setKeyField(boolean value)
  {
    setFlag(KEY_FIELD, value);
  }

  public boolean isLast()
  {
    return (this.flags & LAST) != 0;
  }

  /** Marks the only (last) request parameter. */
  public void setLast(boolean value)
  {
    setFlag(LAST, value);
  }

  public String getDefaultValue()
  {
    return this.defaultValue;
  }

  public void setDefaultValue(String value)
  {
    this.defaultValue = value;
  }

  public int getIndex()
  {
    return this.index;
  }

  public void setIndex(int value)
  {
    this.index = value;
  }

  /**
   * Applies the options that follow the type in a column spec, separated by commas: "#key"
   * makes the field the next key part of its object, "#virtual" and "#mandatory" set those
   * flags. Others are left to the subclass.
   */
  public void applyOptions(String options)
  {
    for (String option : options.split(","))
    {
      String op = option.trim().toLowerCase();
      if (op.equals("#key") && this.keyPosition < 0)
      {
        int next = 0;
        if (this.definition != null)
          for (ColumnField f : this.definition.getFields())
            if (f != this && f.keyPosition >= next)
              next = f.keyPosition + 1;
        this.keyPosition = next;
      }
      else if (op.equals("#virtual"))
        setVirtual(true);
      else if (op.equals("#mandatory"))
        setMandatory(true);
    }
  }

  /**
   * Prepares the field for the session that loaded it: the declared capacity and scale default
   * to the sizes the field has, so a subclass can apply its type again with them.
   */
  protected void init(AbstractSession session)
  {
    if (this.typeLength == 0)
      this.typeLength = this.length;
    if (this.typeIndex == 0)
      this.typeIndex = this.scale;
  }

  public int getPrimaryOrdinal()
  {
    return this.keyOrdinal;
  }

  /** Numbers the field into the mapped table key. */
  public void setCount(int value)
  {
    this.keyOrdinal = value;
  }

  public int getPosition()
  {
    return this.position;
  }

  public void setPosition(int value)
  {
    this.position = value;
  }

  /** Sets whether the service requires a value (not null); null leaves it as it is. */
  public void setRequiredFlag(Boolean value)
  {
    if (value != null)
      setFlag(REQUIRED, value.booleanValue());
  }

  public String getParentName()
  {
    return this.definition == null ? null : this.definition.getName();
  }

  /** True when the field lies directly under its object. */
  public boolean isInPackage()
  {
    return this.complex == null;
  }

  public DefinitionBase getTargetTable()
  {
    return this.definition;
  }

  /**
   * Writes the attributes of a Field element; the element itself is written by the caller.
   */
  protected void writeXml(XMLStreamWriter out) throws XMLStreamException
  {
    out.writeAttribute(NAME_ATTR, this.name);
    out.writeAttribute(NATIVE_TYPE_NAME, this.typeName);
    out.writeAttribute(SQL_TYPE, Integer.toString(getTypeCode()));
    out.writeAttribute(LENGTH2, Integer.toString(this.length));
    out.writeAttribute(SCALE2, Integer.toString(this.scale));
    out.writeAttribute("flags", Integer.toString(this.flags));
    if (this.keyPosition >= 0)
      out.writeAttribute(PRIMARY_KEY_ORDINAL, Integer.toString(this.keyPosition));
    if (this.alias != null)
      out.writeAttribute(LABEL, this.alias);
    if (this.supportedOperators != 0)
      out.writeAttribute(FILTERABLE, Integer.toString(this.supportedOperators));
    if (this.defaultValue != null)
      out.writeAttribute(DEFAULT_VALUE, this.defaultValue);
    if (this.index >= 0)
      out.writeAttribute(ID, Integer.toString(this.index));
    if (this.position != 0)
      out.writeAttribute("position", Integer.toString(this.position));
  }

  /**
   * Reads what writeXml wrote; the reader sits on the Field start tag.
   */
  protected void readXml(XMLStreamReader in) throws XMLStreamException
  {
    this.length = readInt(in, null, LENGTH2, this.length);
    this.displaySize = this.length;
    this.scale = readInt(in, null, SCALE2, this.scale);
    this.flags = readInt(in, null, "flags", this.flags);
    this.keyPosition = readInt(in, null, PRIMARY_KEY_ORDINAL, -1);
    this.alias = in.getAttributeValue(null, LABEL);
    this.supportedOperators = readInt(in, null, FILTERABLE, 0);
    this.defaultValue = in.getAttributeValue(null, DEFAULT_VALUE);
    this.index = readInt(in, null, ID, -1);
    this.position = readInt(in, null, "position", 0);
    this.typeLength = this.length;
    this.typeIndex = this.scale;
  }
}
