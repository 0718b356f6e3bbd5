package dratalix.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A package of a source (a native schema): its objects by name and in order. Each package
 * becomes one SQL schema. Written to the .native file as a Package element.
 */
public abstract class AbstractSchemaBuilder extends MetadataItem
{
  protected final Map<String, DefinitionBase> entriesByName = new LinkedHashMap<String, DefinitionBase>();

  protected final List<DefinitionBase> entries = new ArrayList<DefinitionBase>();

  protected final SchemaSource source;

  private String databaseName;
  private boolean root;
  private boolean derived;
  private boolean matched;

  protected AbstractSchemaBuilder(SchemaSource source)
  {
    this.source = source;
    super.name = "";
  }

  /** A new, empty object of this package. */
  public abstract DefinitionBase createFactory();

  /** A new object for the package, made after copyFrom and the overrides given. */
  public abstract DefinitionBase createEntry(DefinitionBase copyFrom, ColumnField overrides);

  public SchemaSource getSchemaSource()
  {
    return this.source;
  }

  /** Adds the object, replacing one of the same name. */
  public void addEntry(DefinitionBase entry)
  {
    DefinitionBase old = this.entriesByName.put(entry.getName(), entry);
    if (old != null)
      this.entries.remove(old);
    this.entries.add(entry);
  }

  public int getColumnCount()
  {
    return this.entries.size();
  }

  public DefinitionBase getColumn(int i)
  {
    return this.entries.get(i);
  }

  public DefinitionBase findColumn(String name)
  {
    return this.entriesByName.get(name);
  }

  public Iterable<DefinitionBase> columns()
  {
    return this.entries;
  }

  /** The objects in naming order: those with a key first. */
  public Iterable<DefinitionBase> keyColumns()
  {
    List<DefinitionBase> result = new ArrayList<DefinitionBase>(this.entries.size());
    for (DefinitionBase d : this.entries)
      if (d.isPrimary())
        result.add(d);
    for (DefinitionBase d : this.entries)
      if (!d.isPrimary())
        result.add(d);
    return result;
  }

  public String getDatabaseName()
  {
    return this.databaseName;
  }

  public void setDatabaseName(String value)
  {
    this.databaseName = value;
  }

  public boolean isRoot()
  {
    return this.root;
  }

  public void setRoot(boolean value)
  {
    this.root = value;
  }

  /** A derived package is made by the driver, not read from the service. */
  public boolean isDerived()
  {
    return this.derived;
  }

  public void setDerived(boolean value)
  {
    this.derived = value;
  }

  public boolean isMatched()
  {
    return this.matched;
  }

  public void setMatched(boolean value)
  {
    this.matched = value;
  }

  /** Writes this package as a Package element with its objects. */
  void writeTo(XMLStreamWriter out) throws XMLStreamException
  {
    out.writeStartElement(PACKAGE);
    out.writeAttribute(NAME_ATTR, super.name);
    if (this.root)
      out.writeAttribute("root", "true");
    if (this.derived)
      out.writeAttribute("derived", "true");
    for (DefinitionBase d : this.entries)
      d.writeTo(out);
    out.writeEndElement();
  }

  /** Reads a Package element; the reader sits on its start tag and ends on its end tag. */
  void readFrom(XMLStreamReader in) throws XMLStreamException
  {
    super.name = in.getAttributeValue(null, NAME_ATTR);
    this.root = readBoolean(in, null, "root", false);
    this.derived = readBoolean(in, null, "derived", false);
    for (int ev = in.next(); ev != XMLStreamConstants.END_ELEMENT; ev = in.next())
    {
      if (ev != XMLStreamConstants.START_ELEMENT)
        continue;
      requireTag(in, OBJECT);
      DefinitionBase d = createFactory();
      d.readFrom(in);
      addEntry(d);
    }
  }

  @Override
  public String toString()
  {
    return super.name;
  }
}
