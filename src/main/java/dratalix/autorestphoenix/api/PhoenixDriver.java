package dratalix.autorestphoenix.api;

import java.sql.DriverManager;
import java.sql.SQLException;

import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.props.ConnectionProperties2;
import dratalix.autorestphoenix.api.props.PropertySet;
import dratalix.autorestphoenix.api.zephyr.AbstractZephyrHandler;
import dratalix.autorestphoenix.api.zephyr.RecordFormatter;
import dratalix.autorestphoenix.jdbc.ConfigurableDriver;
import dratalix.jdbc.autorestbase.BaseDriver;
import dratalix.jdbc.autorestbase.DriverProperties;

/**
 * Base of the adapter drivers: registering one puts its dialect and property tables in the
 * MetaDatabase registry (where the engine finds them by name) and the driver with DriverManager.
 */
public abstract class PhoenixDriver extends ConfigurableDriver
{
   public static void register(String name, BaseDriver driver, JdbcDialect dialect, ConnectionProperties2 config, PropertySet options,
         Class<? extends AbstractZephyrHandler> handlerClass, Class<? extends RecordFormatter> queryClass)
   {
      MetaDatabase.register(name, dialect, config, options, handlerClass, queryClass);
      register(driver);
   }

   /** Registers the driver with DriverManager. */
   public static void register(BaseDriver driver)
   {
      try
      {
         DriverManager.registerDriver(driver);
      }
      catch (SQLException e)
      {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   /**
    * The name the per-database logger is built from: the database name, else the driver's.
    */
   @Override
   protected String getLogConfigFile(DriverProperties params)
   {
      String db = params.getProperty("databaseName");
      return db != null && !db.isEmpty() ? db : getSubprotocol();
   }
}
