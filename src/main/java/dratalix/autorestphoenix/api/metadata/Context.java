/*
 * Holds the schemas built from one source, a flat array of all their tables, a lookup of schemas
 * by name and the relationships between tables. setGroups fills the schema array, the name lookup
 * and the table array together, so table indexes follow schema order and then each schema's
 * resource order. Until setGroups runs, the empty arrays make getTableCount return 0, getRootItem
 * return null and writeTo write an empty Mapping element. writeTo reads the same arrays to write
 * schemas, tables and columns, then the relationship names.
 */
package dratalix.autorestphoenix.api.metadata;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import dratalix.autorestphoenix.api.props.ConnectionProperties;

/**
 * The meta map: the SQL schemas (services) built from one source, their tables and the
 * relationships between the tables. A session reads its tables from here.
 */
public class Context
{
  final MetaDatabase database;

  final SchemaSource source;

  final ConnectionProperties properties;

  Service[] routines = new Service[0];

  /**
   * Keyed by schema name; if two schemas share a name, the later one wins here while both stay in
   * the routines array.
   */
  final Map<String, Service> routinesByName = new HashMap<String, Service>();

  private Table[] tables = new Table[0];

  private List<Link> relationships = new ArrayList<Link>();

  public Context(MetaDatabase database, SchemaSource source, ConnectionProperties properties)
  {
    this.database = database;
    this.source = source;
    this.properties = properties;
  }

  public SchemaSource getSource()
  {
    return this.source;
  }

  public MetaDatabase getDatabase()
  {
    return this.database;
  }

  public ConnectionProperties getProperties()
  {
    return this.properties;
  }

  /** Installs the schemas; their tables are listed in schema order. */
  public void setGroups(List<Service> groups)
  {
    this.routines = groups.toArray(new Service[groups.size()]);
    // Cleared first so names from an earlier call do not linger; the table array is rebuilt from
    // scratch below for the same reason.
    this.routinesByName.clear();
    List<Table> all = new ArrayList<Table>();
    for (Service s : this.routines)
    {
      this.routinesByName.put(s.getName(), s);
      for (int i = 0; i < s.getResourceCount(); i++)
        all.add(s.getResource(i));
    }
    this.tables = all.toArray(new Table[all.size()]);
  }

  public void setRelationships(ArrayList<Link> links)
  {
    // Stored as given, so later changes the caller makes to this list show in getRelationships and
    // writeTo.
    this.relationships = links;
  }

  public List<Link> getRelationships()
  {
    return this.relationships;
  }

  /** The default schema: the one built from the root package, else the first one. */
  public MetadataItem getRootItem()
  {
    // The first schema, in array order, whose parent is the root package wins.
    for (Service s : this.routines)
      if (s.parent != null && s.parent.isRoot())
        return s;
    return this.routines.length == 0 ? null : this.routines[0];
  }

  /** The table of that name in the schema of that name, or null. */
  public Table findTable(String schema, String name)
  {
    Service s = this.routinesByName.get(schema);
    // An unknown schema name gives null here; a known schema hands the table lookup to
    // getResourceByName.
    return s == null ? null : s.getResourceByName(name);
  }

  public int getTableCount()
  {
    return this.tables.length;
  }

  public Table getTable(int i)
  {
    return this.tables[i];
  }

  /**
   * Writes the map as a Mapping document: schemas with their tables and columns, then the
   * relationships.
   */
  public void writeTo(OutputStream output) throws XMLStreamException
  {
    // The writer and the declaration below both name UTF-8, so the bytes match the declared
    // encoding.
    XMLStreamWriter out = XMLOutputFactory.newFactory().createXMLStreamWriter(output, "UTF-8");
    out.writeStartDocument("UTF-8", "1.0");
    out.writeStartElement(MetadataItem.MAPPING);
    out.writeDefaultNamespace(MetadataItem.MAP_NS);
    out.writeAttribute(MetadataItem.VERSION, Integer.toString(MetadataItem.CURRENT_VERSION));
    for (Service s : this.routines)
    {
      out.writeStartElement(MetadataItem.SCHEMA2);
      out.writeAttribute(MetadataItem.NAME_ATTR, s.getName());
      for (int i = 0; i < s.getResourceCount(); i++)
      {
        Table t = s.getResource(i);
        out.writeStartElement(MetadataItem.TABLE2);
        out.writeAttribute(MetadataItem.NAME_ATTR, t.getName());
        out.writeAttribute(MetadataItem.OBJECT_NAME, t.getName3());
        // The path attribute is written only for tables that have a key.
        if (t.getKey() != null)
          out.writeAttribute(MetadataItem.PATH2, t.getKey().getDottedName());
        for (MetadataField f : t.getColumns())
        {
          out.writeStartElement(MetadataItem.COLUMN2);
          out.writeAttribute(MetadataItem.NAME_ATTR, f.getName());
          if (f.getMapping() != null)
            out.writeAttribute(MetadataItem.FIELD_NAME, f.getMapping().getDottedName());
          // The SQL type is written as its decimal type code.
          out.writeAttribute(MetadataItem.SQL_TYPE, Integer.toString(f.getRecord().getTypeCode()));
          if (f.getPrimaryOrdinal() >= 0)
            out.writeAttribute(MetadataItem.PRIMARY_KEY_ORDINAL, Integer.toString(f.getPrimaryOrdinal()));
          out.writeEndElement();
        }
        out.writeEndElement();
      }
      out.writeEndElement();
    }
    // Relationships come after all schemas and carry only their names.
    for (Link l : this.relationships)
    {
      out.writeStartElement(MetadataItem.RELATIONSHIP);
      out.writeAttribute(MetadataItem.NAME_ATTR, l.getName());
      out.writeEndElement();
    }
    out.writeEndElement();
    out.writeEndDocument();
    // Flushed but not closed, so the caller keeps ownership of the output stream.
    out.flush();
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder("Context[");
    // For schemas named A and B this builds "Context[A, B]".
    for (int i = 0; i < this.routines.length; i++)
      b.append(i == 0 ? "" : ", ").append(this.routines[i].getName());
    return b.append(']').toString();
  }
}
