/*
 * Parses a connection string into the file database's URL, user and password properties, pool
 * size, buffer size and retry count. A plain string is taken whole as the URL; a key=value; string
 * sets each known key, and the defaults of 4 connections, 65536 bytes and 2 retries stay for keys
 * left out.
 */
package dratalix.autorestphoenix.sql.lib;

import java.util.Properties;

import dratalix.autorestphoenix.api.PhoenixErrors;

/**
 * Settings of the database that holds the files: a JDBC URL alone, or key=value; pairs with
 * url, user, password, poolsize, buffersize and retries.
 */
public class ConnectionConfig
{
  private String url;
  private final Properties properties = new Properties();
  private int poolSize = 4;
  private int bufferSize = 65536;
  private int maxRetries = 2;
  final PhoenixErrors errors;

  public ConnectionConfig(String connectionName, PhoenixErrors errors)
  {
    this.errors = errors;
    // Null, no '=' or a "jdbc:" prefix means the whole string is the URL, so "jdbc:h2:mem:x;a=b"
    // is not split.
    if (connectionName == null || connectionName.indexOf('=') < 0 || connectionName.startsWith("jdbc:"))
    {
      this.url = connectionName;
      return;
    }
    for (String pair : connectionName.split(";"))
    {
      int eq = pair.indexOf('=');
      // Pairs with no '=' or an empty key, such as "flag" or "=x", are skipped.
      if (eq <= 0)
        continue;
      String key = pair.substring(0, eq).trim().toLowerCase();
      String value = pair.substring(eq + 1).trim();
      // Keys match case-insensitively and unknown keys are ignored; numbers are raised to a floor,
      // so poolsize=0 gives 1, and a non-numeric number throws NumberFormatException.
      if (key.equals("url"))
        this.url = value;
      else if (key.equals("user") || key.equals("password"))
        this.properties.setProperty(key, value);
      else if (key.equals("poolsize"))
        this.poolSize = Math.max(1, Integer.parseInt(value));
      else if (key.equals("buffersize"))
        this.bufferSize = Math.max(1024, Integer.parseInt(value));
      else if (key.equals("retries"))
        this.maxRetries = Math.max(0, Integer.parseInt(value));
    }
  }

  public String getUrl()
  {
    return this.url;
  }

  /** user and password for DriverManager. */
  public Properties getProperties()
  {
    // Returns the held Properties object itself, not a copy.
    return this.properties;
  }

  public int getPoolSize()
  {
    return this.poolSize;
  }

  public int getBufferSize()
  {
    return this.bufferSize;
  }

  public int getMaxRetries()
  {
    return this.maxRetries;
  }
}
