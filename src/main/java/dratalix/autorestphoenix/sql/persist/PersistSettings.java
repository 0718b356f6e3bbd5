package dratalix.autorestphoenix.sql.persist;

import java.util.Properties;

/**
 * Settings handed from the connection to the engine when it opens the database, kept as text
 * properties. A null value removes the key.
 */
public class PersistSettings
{
  private final Properties properties;

  public PersistSettings()
  {
    this(new Properties());
  }

  public PersistSettings(Properties properties)
  {
    this.properties = properties;
  }

  public void putString(String key, String value)
  {
    if (value == null)
      this.properties.remove(key);
    else
      this.properties.setProperty(key, value);
  }

  public void putBoolean(String key, boolean value)
  {
    this.properties.setProperty(key, Boolean.toString(value));
  }

  public void putInt(String key, int value)
  {
    this.properties.setProperty(key, Integer.toString(value));
  }

  public String getString(String key)
  {
    return this.properties.getProperty(key);
  }

  public Properties getProperties()
  {
    return this.properties;
  }
}
