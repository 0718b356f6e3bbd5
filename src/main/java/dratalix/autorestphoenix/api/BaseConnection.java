package dratalix.autorestphoenix.api;

import java.sql.SQLException;
import java.util.Properties;
import java.util.UUID;

import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.props.PropertySet;
import dratalix.autorestphoenix.jdbc.CloudConnection;

/**
 * Implementation connection of an adapter driver (AutoRESTImplConnection): opens the SQL engine on
 * the schema map of the connection, with the adapter and the user the properties name.
 */
public abstract class BaseConnection extends CloudConnection
{
   /** The dialect's name of a JDBC type. */
   public abstract String getTypeName(int dataType);

   /** The catalog (map user) name for a user name. */
   public abstract String qualifyName(String name);

   @Override
   public String getMessageText(int key)
   {
      return config.getErrorFactory().getMessage(key, null);
   }

   /** "1.0 (Bbuild)", with the build id of the driver's properties file. */
   @Override
   public String getDriverVersion()
   {
      return "1.0 (B" + MetaDatabase.lookupBuildId(getProductName()) + ")";
   }

   /**
    * Opens the engine. With cloudAdapter set, the stored cloud settings are used as they are;
    * otherwise the settings are built from the connection's properties: the adapter is this
    * product, its connection string the properties as key=value; pairs, the map user the
    * qualified user name, the map schema the product's name, and the map files lie at the schema
    * map path.
    */
   @Override
   protected void open() throws SQLException
   {
      if (props.getProperty("cloudAdapter") != null && !props.getProperty("cloudAdapter").isEmpty())
      {
         persistCloudSettings();
         return;
      }
      Properties settings = new Properties();
      StringBuilder connectionString = new StringBuilder();
      // the properties the driver registers as its configuration options (config, sample, ...)
      // also make up the configuration options, which the session reads as its defaults
      StringBuilder configOptions = new StringBuilder();
      PropertySet optionSet = MetaDatabase.lookupOptions(getProductName());
      for (String key : props.stringPropertyNames())
      {
         settings.setProperty(key, props.getProperty(key));
         String value = props.getProperty(key);
         // the adapter's property parser takes a value holding ';' between braces
         String pair = key + '=' + (value.indexOf(';') >= 0 || value.startsWith("{") ? "{" + value + "}" : value) + ';';
         connectionString.append(pair);
         if (optionSet != null && optionSet.getRegistry().get(key) != null)
            configOptions.append(pair);
      }
      settings.setProperty("cloudadapter", getProductName());
      settings.setProperty("cloudconnectionstring", connectionString.toString());
      String options = props.getProperty(configOptionsKey);
      if (options != null)
         configOptions.append(options);
      if (configOptions.length() > 0)
         settings.setProperty("cloudconfigoptions", configOptions.toString());
      settings.setProperty("clouduser", qualifyName(toJavaIdentifier(props.getProperty("user"))));
      // the map's schema is named after the product (the adapters' root group) unless given
      if (settings.getProperty("cloudschema") == null)
         settings.setProperty("cloudschema", getProductName().toUpperCase(java.util.Locale.ROOT));
      // The session key of debugrecord/debugplayback: a recording's snapshots start with it, and a
      // snapshot's first line is read back as exactly 36 characters, so it is a UUID.
      settings.setProperty("__connectionid", UUID.randomUUID().toString());
      loadProperties(settings, resolveConfigPath(null, getProductName()));
   }
}
