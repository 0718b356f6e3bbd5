package dratalix.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;

/**
 * A native object (record type, REST resource) of a package: its fields and the factory that
 * makes them. Written to the .native file as an Object element with Field and Members children.
 */
public abstract class DefinitionBase extends MetadataItem implements TargetTable
{
  /** The package holding this object. */
  final AbstractSchemaBuilder owner;

  /** Schema the mapped tables of this object go to, if the source names one. */
  String schemaName;

  protected String label;

  private final List<ColumnField> fields = new ArrayList<ColumnField>();

  /** Members by name; unnamed members get a generated bracketed name when added. */
  private final HashMap<String, ColumnField> fieldsByName = new HashMap<String, ColumnField>();

  private boolean enabled = true;
  /** True until a mapping of the config file takes the object. */
  private boolean deferred = true;
  private boolean matched;

  protected DefinitionBase(AbstractSchemaBuilder owner)
  {
    this.owner = owner;
    super.name = "";
  }

  /** Makes a scalar field of the named type below parent. */
  public abstract ColumnDefinition createDefinition(TargetTable parent, String typeName);

  /** Makes a complex field below parent. */
  public abstract MetaComplex createComplex(TargetTable parent, ComplexKind kind, int count);

  public AbstractSchemaBuilder getParent()
  {
    return this.owner;
  }

  public String getNativeName()
  {
    return super.name;
  }

  public String getAlias()
  {
    return this.label;
  }

  public void setLabel(String value)
  {
    this.label = value;
  }

  public String getSchemaName()
  {
    return this.schemaName;
  }

  public void setSchemaName(String value)
  {
    this.schemaName = value;
  }

  /** A disabled object is left out of the map. */
  public void setEnabled(boolean value)
  {
    this.enabled = value;
  }

  public boolean isPersistent()
  {
    return this.enabled;
  }

  public boolean isDeferred()
  {
    return this.deferred;
  }

  public void setDeferred(boolean value)
  {
    this.deferred = value;
  }

  public boolean isMatched()
  {
    return this.matched;
  }

  public void setMatched(boolean value)
  {
    this.matched = value;
  }

  /** True when the object has key fields. */
  public boolean isPrimary()
  {
    for (ColumnField f : this.fields)
      if (f.keyPosition >= 0)
        return true;
    return false;
  }

  public boolean isUnique()
  {
    for (ColumnField f : this.fields)
      if (f instanceof ColumnBase && ((ColumnBase) f).isUniqueKey())
        return true;
    return false;
  }

  public boolean isIndexed()
  {
    for (ColumnField f : this.fields)
      if (f instanceof ColumnBase && ((ColumnBase) f).isIndexed())
        return true;
    return false;
  }

  public boolean isNotNull()
  {
    for (ColumnField f : this.fields)
      if (f instanceof ColumnBase && ((ColumnBase) f).isRequired())
        return true;
    return false;
  }

  /** Prepares every scalar field, at any depth, for the session that loaded the object. */
  public void init(AbstractSession session)
  {
    init(session, this);
  }

  private static void init(AbstractSession session, TargetTable parent)
  {
    for (ColumnField f : parent.getFields())
    {
      if (f instanceof ColumnBase)
        ((ColumnBase) f).init(session);
      else
        init(session, (MetaComplex) f);
    }
  }

  /** Options of a relationship with the given number of key slots from this object. */
  public Options newOptions(int slots)
  {
    return new MapOptions(this, slots);
  }

  @Override
  public DefinitionBase getDefinition()
  {
    return this;
  }

  @Override
  public List<ColumnField> getFields()
  {
    return this.fields;
  }

  @Override
  public ColumnField findField(String name)
  {
    return findMember(this.fields, this.fieldsByName, name);
  }

  @Override
  public void addField(ColumnField field)
  {
    addMember(this.fields, this.fieldsByName, field);
  }

  @Override
  public String describe()
  {
    return this.owner == null ? super.name : this.owner.getName() + '.' + super.name;
  }

  /** Writes the attributes of the Object element. */
  protected void writeXml(XMLStreamWriter out) throws XMLStreamException
  {
    out.writeAttribute(NAME_ATTR, super.name);
    if (this.label != null)
      out.writeAttribute(LABEL, this.label);
    if (this.schemaName != null)
      out.writeAttribute(SCHEMA_ATTR, this.schemaName);
    if (!this.enabled)
      out.writeAttribute(IS_DEFAULT, "false");
  }

  /** Reads what writeXml wrote; the reader sits on the Object start tag. */
  protected void readXml(XMLStreamReader in) throws XMLStreamException
  {
    super.name = in.getAttributeValue(null, NAME_ATTR);
    this.label = in.getAttributeValue(null, LABEL);
    this.schemaName = in.getAttributeValue(null, SCHEMA_ATTR);
    this.enabled = readBoolean(in, null, IS_DEFAULT, true);
  }

  /** Writes this object as an Object element with its fields. */
  final void writeTo(XMLStreamWriter out) throws XMLStreamException
  {
    out.writeStartElement(OBJECT);
    writeXml(out);
    writeFields(out, this);
    out.writeEndElement();
  }

  private static void writeFields(XMLStreamWriter out, TargetTable parent) throws XMLStreamException
  {
    for (ColumnField f : parent.getFields())
    {
      if (f instanceof MetaComplex)
      {
        out.writeStartElement(MEMBERS);
        ((MetaComplex) f).writeXml(out);
        writeFields(out, (MetaComplex) f);
      }
      else
      {
        out.writeStartElement(FIELD);
        ((ColumnBase) f).writeXml(out);
      }
      out.writeEndElement();
    }
  }

  /**
   * Reads an Object element written by writeTo; the reader sits on its start tag and ends on its
   * end tag.
   */
  final void readFrom(XMLStreamReader in) throws XMLStreamException
  {
    readXml(in);
    readFields(in, this);
  }

  private void readFields(XMLStreamReader in, TargetTable parent) throws XMLStreamException
  {
    for (int ev = in.next(); ev != XMLStreamConstants.END_ELEMENT; ev = in.next())
    {
      if (ev != XMLStreamConstants.START_ELEMENT)
        continue;
      String name = in.getAttributeValue(null, NAME_ATTR);
      if (FIELD.equals(in.getLocalName()))
      {
        ColumnBase col = createDefinition(parent, in.getAttributeValue(null, NATIVE_TYPE_NAME));
        col.setName(name);
        col.readXml(in);
        parent.addField(col);
        while (in.next() != XMLStreamConstants.END_ELEMENT)
          ;
      }
      else if (MEMBERS.equals(in.getLocalName()))
      {
        MetaComplex c = createComplex(parent, ComplexKind.valueOf(in.getAttributeValue(null, NATIVE_TYPE)),
            readInt(in, null, ARRAY_SIZE, 0));
        c.setName(name);
        c.readXml(in);
        parent.addField(c);
        readFields(in, c);
      }
      else
        throw new XMLStreamException("Unexpected element " + in.getLocalName(), in.getLocation());
    }
  }

  @Override
  public String toString()
  {
    return describe();
  }
}
