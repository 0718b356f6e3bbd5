package dratalix.autorestphoenix.api.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.schematool.MappedSchema;

/**
 * The native catalog of one adapter: its packages, each holding objects with their fields. The
 * subclass loads it from the service; here it is kept, cached in the .native file
 * ("Native" element, one "Package" per package) and widened by the schema views of the map.
 * The column getters describe the SQL types the adapter offers.
 */
public abstract class SchemaSource extends MetadataItem
{
  /** Version of the .native layout; a file of another version is rebuilt. */
  public static final int NATIVE_FILE_VERSION = 1;

  protected final MetaDatabase database;

  protected final AsyncLogBuilder log;

  private final ArrayList<AbstractSchemaBuilder> groups = new ArrayList<AbstractSchemaBuilder>();

  /** Session of the current load, between attach and saveMetadata. */
  protected AbstractSession session;

  protected SchemaSource(MetaDatabase database)
  {
    this.database = database;
    this.log = database == null ? null : database.getLog();
  }

  public MetaDatabase getDatabase()
  {
    return this.database;
  }

  public void attach(AbstractSession session)
  {
    this.session = session;
  }

  /** Whether this source is cached in a .native file; a source with no packages type is not. */
  public boolean hasNativeFile()
  {
    return this.database != null;
  }

  public int getTableCount()
  {
    return this.groups.size();
  }

  public AbstractSchemaBuilder getTable(int i)
  {
    return this.groups.get(i);
  }

  public AbstractSchemaBuilder findTable(String name)
  {
    for (AbstractSchemaBuilder g : this.groups)
      if (g.getName().equals(name))
        return g;
    return null;
  }

  public void addGroup(AbstractSchemaBuilder group)
  {
    this.groups.add(group);
  }

  /** Replaces all packages. */
  public void setGroups(List<? extends AbstractSchemaBuilder> list)
  {
    this.groups.clear();
    this.groups.addAll(list);
  }

  /** A new, empty package of this source. */
  protected abstract AbstractSchemaBuilder createMetadata();

  /** Loads the packages from the service again, dropping those held. */
  protected void loadMetadata(AbstractSession session)
  {
    this.groups.clear();
    loadMetadata(session, false);
  }

  /** Loads the packages from the service; refresh asks for fresh documents. */
  protected abstract void loadMetadata(AbstractSession session, boolean refresh);

  /**
   * Adds a package for each schema view: named after the view, holding copies of the objects of
   * the package its meta path names (all of them, or the one named after a dot).
   */
  public void loadMetadata(AbstractSession session, ArrayList<MappedSchema> views)
  {
    if (views == null)
      return;
    for (MappedSchema view : views)
    {
      FieldMapping path = FieldMapping.parse(view.getMetaPath());
      if (path == null || findTable(view.getName()) != null)
        continue;
      AbstractSchemaBuilder from = findTable(path.getStep(0));
      if (from == null)
        continue;
      AbstractSchemaBuilder group = createMetadata();
      group.setName(view.getName());
      group.setDerived(true);
      for (DefinitionBase d : from.columns())
        if (path.getDepth() == 1 || d.getName().equals(path.getName()))
          group.addEntry(group.createEntry(d, null));
      addGroup(group);
    }
  }

  /** Called once the map is built on this source; ends the load. */
  public void saveMetadata(AbstractSession session)
  {
    this.session = null;
  }

  /** Build of the driver that made this catalog; a .native file of another build is rebuilt. */
  public String getBuildId()
  {
    return this.database == null ? null : MetaDatabase.lookupBuildId(this.database.getDriver().getUrl());
  }

  /** Revision of the adapter's catalog layout; a .native file of another revision is rebuilt. */
  public int getRevision()
  {
    return NATIVE_FILE_VERSION;
  }

  /** Version of the service description the catalog was read from. */
  public String getVersionString()
  {
    return this.database == null ? null : this.database.getDriver().getDriverVersion2();
  }

  /** Text added to names this source makes, or null. */
  public abstract String getNameSuffix();

  /** Writes the attributes of the Native element. */
  protected void writeXml(XMLStreamWriter out) throws XMLStreamException
  {
    out.writeAttribute(VERSION, Integer.toString(NATIVE_FILE_VERSION));
    out.writeAttribute("revision", Integer.toString(getRevision()));
    if (getBuildId() != null)
      out.writeAttribute("buildId", getBuildId());
    if (getVersionString() != null)
      out.writeAttribute(NATIVE_VERSION, getVersionString());
    if (this.name != null)
      out.writeAttribute(NAME_ATTR, this.name);
    writeAttributes(out);
  }

  public void readXml(XMLStreamReader in) throws XMLStreamException
  {
    readAttributes(in);
  }

  public void readAttributes(XMLStreamReader in) throws XMLStreamException
  {
    this.name = in.getAttributeValue(null, NAME_ATTR);
  }

  protected abstract void writeAttributes(XMLStreamWriter out) throws XMLStreamException;

  protected abstract void writeChildren(XMLStreamWriter out) throws XMLStreamException;

  /** Reads a child element of Native other than Package; false when it is not one of its own. */
  protected abstract boolean readChild(XMLStreamReader in) throws XMLStreamException;

  /** Writes the catalog as a .native document. */
  public void writeTo(OutputStream output) throws IOException
  {
    try
    {
      writeNative(output);
    }
    catch (XMLStreamException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }

  private void writeNative(OutputStream output) throws XMLStreamException
  {
    XMLStreamWriter out = XMLOutputFactory.newFactory().createXMLStreamWriter(output, "UTF-8");
    out.writeStartDocument("UTF-8", "1.0");
    out.writeStartElement(NATIVE2);
    out.writeDefaultNamespace(NATIVE_NS);
    writeXml(out);
    for (AbstractSchemaBuilder g : this.groups)
      g.writeTo(out);
    writeChildren(out);
    out.writeEndElement();
    out.writeEndDocument();
    out.flush();
  }

  /**
   * Reads a .native document written by writeTo. False, with nothing kept, when the file is of
   * another version or cannot be parsed, so the caller rebuilds it.
   */
  public boolean readNative(String file, InputStream input, String prefix)
  {
    this.groups.clear();
    try
    {
      XMLStreamReader in = XMLInputFactory.newFactory().createXMLStreamReader(input);
      in.nextTag();
      requireTag(in, NATIVE2);
      if (readInt(in, null, VERSION, 0) != NATIVE_FILE_VERSION || readInt(in, null, "revision", -1) != getRevision()
          || !String.valueOf(getBuildId()).equals(String.valueOf(in.getAttributeValue(null, "buildId"))))
        return false;
      readXml(in);
      for (int ev = in.next(); ev != XMLStreamConstants.END_ELEMENT; ev = in.next())
      {
        if (ev != XMLStreamConstants.START_ELEMENT)
          continue;
        if (PACKAGE.equals(in.getLocalName()))
        {
          AbstractSchemaBuilder g = createMetadata();
          g.readFrom(in);
          addGroup(g);
        }
        else if (!readChild(in))
          skipElement(in);
      }
      return true;
    }
    catch (XMLStreamException | RuntimeException e)
    {
      if (this.log != null && this.log.isFine())
      {
        this.log.reset();
        this.log.addString("file", file);
        this.log.addString("prefix", prefix);
        this.log.appendText(String.valueOf(e));
        this.log.logMessage(java.util.logging.Level.FINE, "SchemaSource.readNative");
      }
      this.groups.clear();
      return false;
    }
  }

  private static void skipElement(XMLStreamReader in) throws XMLStreamException
  {
    for (int depth = 1; depth > 0;)
    {
      int ev = in.next();
      if (ev == XMLStreamConstants.START_ELEMENT)
        depth++;
      else if (ev == XMLStreamConstants.END_ELEMENT)
        depth--;
    }
  }

  // Description of the SQL types the adapter offers, by type index.

  public abstract int getColumnCount();

  public abstract String getColumnName(int index);

  public abstract int getFieldCount();

  public abstract int normalizeIndex(int index);

  public abstract String getColumnLabel(int index);

  public abstract int getSize(int index);

  public abstract String getCatalogName();

  public abstract Integer getDisplayWidth(int index);

  public abstract Integer getNullability(int index);

  public abstract String getDefaultValue(int index);

  public abstract String getSchemaName();

  public abstract int getMode();

  public abstract Boolean isUnsigned(int index);

  public abstract Boolean isSearchable(int index);

  public abstract Boolean isSigned(int index);

  public abstract String getQuoteChar();

  public abstract Boolean isWritable(int index);

  public abstract String getColumnDisplayName(int index);

  public abstract Integer getPrecisionRadix(int index);

  public abstract Integer getCharOctetLength(int index);

  public abstract Integer getOrdinal(int index);

  public abstract Integer getSourceDataType(int index);

  public abstract Integer getColumnSize(ColumnBase column);

  public abstract Integer getDateTimeSubcode(ColumnBase column);

  public abstract String getLiteralPrefix(int index);

  public abstract String getLiteralSuffix(int index);
}
