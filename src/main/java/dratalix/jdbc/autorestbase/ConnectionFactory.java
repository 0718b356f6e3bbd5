package dratalix.jdbc.autorestbase;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.props.ConnectionProperties2;
import dratalix.autorestphoenix.api.props.GroupSpec;
import dratalix.autorestphoenix.api.props.PropertySet;
import dratalix.autorestphoenix.jdbc.BaseMessageCatalog;

/**
 * Creates the JDBC connections of a driver class xxx.NameDriver: the implementation connection
 * xxx.NameImplConnection, the message catalog xxx.NameLocalMessages with the bundle xxx.NameLocal,
 * and the JDBC connection around them.
 */
public final class ConnectionFactory
{
   /** Gives the DatabaseMetaData of a connection. */
   public static final Describer describer = new Describer();

   private ConnectionFactory()
   {
   }

   public static class Describer
   {
      /**
       * The metadata of the connection; options, when given, name the URL and user it reports.
       */
      public DatabaseMetaData describe(BaseConnection connection, ConnectOptions options) throws SQLException
      {
         return new BaseDatabaseMetaData(connection, options != null ? options : connection.getOptions());
      }
   }

   /** A connection of the driver registered under name, not yet connected to its engine. */
   public static BaseConnection open(String name) throws SQLException
   {
      Class<? extends BaseDriver> driver;
      try
      {
         driver = MetaDatabase.lookupDriverClass(name);
      }
      catch (PhoenixException e)
      {
         throw new SQLException(e.getMessage(), e.getSqlState(), e.getErrorCode(), e);
      }
      String url = BaseDriver.URL_PREFIX + name.toLowerCase() + ":";
      return create(driver, new ConnectOptions(url, new DriverProperties(url, null), null));
   }

   /** Creates and opens a connection. */
   public static BaseConnection connect(Class<?> driverClass, ConnectOptions options) throws SQLException
   {
      BaseConnection c = create(driverClass, options);
      c.open();
      return c;
   }

   static BaseConnection create(Class<?> driverClass, ConnectOptions options) throws SQLException
   {
      String base = driverClass.getName();
      if (base.endsWith("Driver"))
         base = base.substring(0, base.length() - 6);
      BaseMessageCatalog messages = null;
      try
      {
         messages = (BaseMessageCatalog) Class.forName(base + "LocalMessages").getDeclaredConstructor().newInstance();
         messages.registerMessages(ResourceBundle.getBundle(base + "Local"));
      }
      catch (MissingResourceException | ReflectiveOperationException e)
      {
         // the catalog (or its bundle) is optional: messages then fall back to their codes
      }
      canonicalize(driverClass.getSimpleName().replaceAll("Driver$", ""), options.getProperties());
      AutoRESTConnectionBase impl;
      try
      {
         impl = (AutoRESTConnectionBase) Class.forName(base + "ImplConnection").getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException | ClassCastException e)
      {
         throw new SQLException("No implementation connection for " + driverClass.getName(), "08001", 0, e);
      }
      return new BaseConnection(impl, options, new ErrorFactory(messages));
   }

   /**
    * Renames the properties given under a short form ("CM") to the full name ("createmap") that
    * the driver's property tables register, so every layer reads them under one name.
    */
   static void canonicalize(String driverName, PropertyMap props)
   {
      ConnectionProperties2 config = MetaDatabase.lookupConfig(driverName);
      PropertySet options = MetaDatabase.lookupOptions(driverName);
      for (String key : props.stringPropertyNames())
      {
         GroupSpec spec = config == null ? null : config.getSettings().get(key);
         if (spec == null && options != null)
            spec = options.getRegistry().get(key);
         if (spec != null && !spec.getName().equalsIgnoreCase(key) && props.getProperty(spec.getName()) == null)
         {
            props.setProperty(spec.getName(), props.getProperty(key));
            props.remove(key);
         }
      }
   }
}
