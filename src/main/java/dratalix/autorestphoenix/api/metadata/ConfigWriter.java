/*
 * Writes the XML configuration that ConfigLoader reads back: a version-2 Database root holding one
 * User, one Map with optional options and schema views, and, when the database has an adapter, the
 * output of MapDatabase.write. writeConfig drives the inherited XmlWriter in one pass from start
 * to finish, and each private helper writes one child element at the writer's current position.
 */
package dratalix.autorestphoenix.api.metadata;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;

import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.schematool.MappedSchema;
import dratalix.autorestphoenix.sql.SqlException;

public class ConfigWriter extends XmlWriter implements MappingConstants
{
  static String cv = "$Revision: #4 $";

  public void writeConfig(MetaDatabase database, String configFile, String user, String metaMap, String sessionOptions, String configOptions, List<MappedSchema> schemaViews, OutputStream output, ConnectionProperties props)
    throws SqlException
  {
    AsyncLogBuilder log = database.getLog();
    if (log.isFine())
    {
      log.begin(")|( Writing .config");
      if (database.getAdapter() != null)
      {
        log.addString("mapInfo", database.getAdapter().getName());
      }
      if (database.getMetaMap() != null)
      {
        StringBuilder b = new StringBuilder();
        // Builds a comma-separated list of routine names with active ones starred, e.g. routines A
        // (active) and B give "A*, B"; the comma is skipped for the element that is routines[0] by
        // identity.
        for (Service schema : database.getMetaMap().routines)
        {
          if (schema != database.getMetaMap().routines[0])
            b.append(", ");
          b.append(((MetadataItem) schema).name);
          if (schema.active) {
            b.append('*');
          }
        }
        log.addString("dbs", b.toString());
      }
      log.addString("map", metaMap);
      log.addString("user", user);
      log.addString("adapter", configFile);
      log.logMessage(Level.FINE, "MetaDatabase");
    }
    try {
      start(output);
      startElement("Database");
      declareNamespace(null, "http://vendor.example/cloud/config");
      // The version is written as 2, the value ConfigLoader requires as CURRENT_VERSION.
      addIntAttribute("version", 2);

      writeUsers(user, metaMap);
      writeMaps(metaMap, configFile, sessionOptions, configOptions, schemaViews);

      if (database.getAdapter() != null)
        MapDatabase.write(database, this, props);
      endElementIndented();
      finish();
    }
    catch (XMLStreamException ex) {
      throw PhoenixErrors.createError(null, ex, PhoenixErrors.GENERIC_ERROR);
    }
  }

  private final void writeUsers(String user, String mapName)
    throws XMLStreamException
  {
    // Attributes added after emptyElement land on that empty element, so the user gets mapName as
    // its default schema and two UseSchema children, mapName and PUBLIC.
    startElement("User");
    addAttribute("name", user);
    addAttribute("defaultSchema", mapName);
    emptyElement("UseSchema");
    addAttribute("name", mapName);
    emptyElement("UseSchema");
    addAttribute("name", "PUBLIC");
    endElementIndented();
  }

  private final void writeMaps(String metaMap, String configFile, String sessionOptions, String configOptions, List<MappedSchema> schemaViews)
    throws XMLStreamException
  {
    startElement("Map");
    addAttribute("name", metaMap);
    // The configFile argument is stored as the Map element's type attribute.
    addAttribute("type", configFile);
    // Null and empty option strings write no element at all.
    if ((configOptions != null) && (configOptions.length() > 0))
    {
      startElement("ConfigOptions");
      writeText(configOptions);
      endElement();
    }
    if ((sessionOptions != null) && (sessionOptions.length() > 0))
    {
      startElement("SessionOptions");
      writeText(sessionOptions);
      endElement();
    }
    if ((schemaViews != null) && (schemaViews.size() > 0))
    {
      startElement("SchemaView");
      // The schema view block carries its own version 3, separate from the root's version.
      addAttribute("version", "3");
      for (MappedSchema entry : schemaViews)
      {
        entry.writeTo(this);
      }
      endElementIndented();
    }
    endElementIndented();
  }
}
