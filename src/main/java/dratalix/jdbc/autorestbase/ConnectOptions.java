package dratalix.jdbc.autorestbase;

/**
 * What a connect call asked for: the URL, its properties and the spy/log attributes in force.
 */
public class ConnectOptions
{
   private final String url;
   private final DriverProperties properties;
   private final String logAttributes;

   public ConnectOptions(String url, DriverProperties properties, String logAttributes)
   {
      this.url = url;
      this.properties = properties;
      this.logAttributes = logAttributes;
   }

   public String getUrl()
   {
      return url;
   }

   public DriverProperties getProperties()
   {
      return properties;
   }

   public String getLogAttributes()
   {
      return logAttributes;
   }
}
