/*
 * Loads a database's XML configuration into a MetaDatabase. loadConfig opens the file through
 * FileAccess, checks the root Database element and its version, then hands the reader to
 * readConfigBody. That method registers each User in tablesByName, sets the adapter from Map
 * elements, and reads MapDatabase into driverInfo unless the load is read-only. The tables array
 * is rebuilt from tablesByName at the end, and stream and parse failures become PhoenixErrors
 * errors.
 */
package dratalix.autorestphoenix.api.metadata;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.io.SchemaRegistry;
import dratalix.autorestphoenix.sql.lib.FileAccess;

public class ConfigLoader extends MetadataItem implements MappingConstants
{
  public static void loadConfig(MetaDatabase database, FileAccess access, SchemaRegistry ioContext, String user, boolean readOnly)
    throws PhoenixException
  {
    boolean includeMap = !readOnly;
    if (database.log.isFine()) {
      database.log.reset();
      database.log.addBoolean("usemap", includeMap);
      database.log.addString("Attaching to database", database.configFile);
      database.log.appendText(")|( Reading .config");
      database.log.logMessage(Level.FINE, "MetaDatabase.loadConfigFile");
    }
    // Both name maps are emptied first, so a repeated load starts from nothing instead of merging
    // with earlier entries.
    database.elementsByName.clear();
    database.tablesByName.clear();

    try {
      InputStream input = access.openInputStream(database.configFile);
      XMLInputFactory xmlif = AbstractDriverConnection.createXmlInputFactory();
      try
      {
        XMLStreamReader xmlr = xmlif.createXMLStreamReader(input, "UTF-8");
        // StAX event 8 is END_DOCUMENT and 1 is START_ELEMENT; the first start element is the
        // root, and readConfigBody then reads its children.
        for (int event = xmlr.next(); event != 8; event = xmlr.next())
          if (event == 1) {
            requireTag(xmlr, "Database");
            int ver = readInt(xmlr, null, "version", 0);
            if (CURRENT_VERSION != ver) {
              throw PhoenixErrors.versionMismatch(database.configFile, ver, CURRENT_VERSION);
            }
            
            readConfigBody(database, xmlr, ioContext, user, ver, includeMap);
          }
        xmlr.close();
      }
      catch (XMLStreamException ex) {
        throw PhoenixErrors.createError(null, ex, PhoenixErrors.GENERIC_ERROR);
      }
      input.close();
    }
    catch (FileNotFoundException fex) {
      throw PhoenixErrors.createError(null, fex, 467, database.configFile);
    }
    catch (IOException ex) {
      throw PhoenixErrors.createError(null, ex, 452, database.configFile);
    }
  }

  private static void readConfigBody(MetaDatabase database, XMLStreamReader xmlr, SchemaRegistry ioContext, String user, int ver, boolean includeMap)
    throws PhoenixException, XMLStreamException
  {
    MetaUser userTable = null;
    int event = xmlr.next();
    // Event 2 is END_ELEMENT, and the loop stops at the first end tag it meets, so each element
    // reader called below must leave the stream on its own element's end tag.
    while (event != 2) {
      if (event == 1) {
        String tag = xmlr.getLocalName();
        if (tag.equals("User")) {
          MetaUser readUser = new MetaUser();
          readUser.readXml(database, xmlr);
          // A later User with the same name replaces the earlier one in the map, while the first
          // User read stays the template used after the loop.
          database.tablesByName.put(readUser.getName(), readUser);
          if (userTable == null) {
            userTable = readUser;
          }
        } else if ((ver > 1) && (tag.equals("Map"))) {
          // Each Map element builds a new adapter, so when there are several the last one read
          // wins.
          database.adapter = new MetaMapInfo();
          database.adapter.readFrom(database, xmlr, ioContext);
        }
        else if ((ver == 1) && (tag.equals("Schema"))) {
          String type = xmlr.getAttributeValue(null, "type");
          if (!type.equals("local")) {
            database.adapter = new MetaMapInfo();
            database.adapter.readFrom(database, xmlr, ioContext);
          }
        } else if (xmlr.getLocalName().equals("MapDatabase")) {
          if (!includeMap) {
            MapDatabase.skipElement(xmlr);
          }
          else {
            database.driverInfo = MapDatabase.read(xmlr, database.driver.getTypeMap());
          }
        }
      }
      event = xmlr.next();
    }
    // Gives the requested user the settings of the first user read, if it has none of its own
    if ((user != null) && (userTable != null) && (database.tablesByName.get(user) == null)) {
      MetaUser dbUser = new MetaUser();
      dbUser.setDefaultSchema(userTable.getDefaultSchema());
      dbUser.setSchemas(userTable.getSchemas());
      ((MetadataItem) dbUser).name = user;
      database.tablesByName.put(user, dbUser);
    }
    database.tables = new MetaUser[database.tablesByName.size()];
    database.tablesByName.values().toArray(database.tables);
  }
}
