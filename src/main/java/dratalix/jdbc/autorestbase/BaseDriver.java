package dratalix.jdbc.autorestbase;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * java.sql.Driver of the driver family. A driver class named xxx.NameDriver answers URLs
 * "jdbc:dratalix:name:" followed by key=value; pairs, and its connections are implemented by
 * xxx.NameImplConnection.
 */
public abstract class BaseDriver implements java.sql.Driver
{
   public static final String URL_PREFIX = "jdbc:dratalix:";

   /** "autorest" for AutoRESTDriver. */
   public String getSubprotocol()
   {
      String n = getClass().getSimpleName();
      if (n.endsWith("Driver"))
         n = n.substring(0, n.length() - 6);
      return n.toLowerCase(Locale.ROOT);
   }

   public String getPrefix()
   {
      return URL_PREFIX + getSubprotocol() + ":";
   }

   @Override
   public boolean acceptsURL(String url)
   {
      return url != null && url.regionMatches(true, 0, getPrefix(), 0, getPrefix().length());
   }

   @Override
   public Connection connect(String url, Properties info) throws SQLException
   {
      if (!acceptsURL(url))
         return null;
      DriverProperties props = DriverProperties.parse(url, getPrefix(), info);
      String log = resolveLogConfig(props.getProperty("spyattributes"), props);
      return ConnectionFactory.connect(getClass(), new ConnectOptions(url, props, log));
   }

   /**
    * The log (spy) attributes the connection uses; by default the ones the caller gave.
    */
   protected String resolveLogConfig(String arg, DriverProperties params)
   {
      return arg;
   }

   @Override
   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
   {
      if (!acceptsURL(url))
         return new DriverPropertyInfo[0];
      DriverProperties props = DriverProperties.parse(url, getPrefix(), info);
      return ConnectionFactory.create(getClass(), new ConnectOptions(url, props, null)).getProperties().toPropertyInfo();
   }

   @Override
   public int getMajorVersion()
   {
      return 1;
   }

   @Override
   public int getMinorVersion()
   {
      return 0;
   }

   @Override
   public boolean jdbcCompliant()
   {
      return false;
   }

   @Override
   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      return Logger.getLogger("datadirect.jdbc");
   }
}
