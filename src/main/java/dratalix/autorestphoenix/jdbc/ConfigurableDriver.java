/*
 * Resolves the driver's logging configuration by passing the logconfigfile property and a
 * subclass-supplied file to CloudConnection.buildLogSettings, keeping the incoming argument when
 * that returns null.
 */
package dratalix.autorestphoenix.jdbc;

import dratalix.jdbc.autorestbase.BaseDriver;
import dratalix.jdbc.autorestbase.DriverProperties;

public abstract class ConfigurableDriver extends BaseDriver
{
  private static String revision = "$Revision: #3 $";
  
  @Override
  protected String resolveLogConfig(String arg, DriverProperties params)
  {
    String direct = params.getProperty("logconfigfile");
    String file = getLogConfigFile(params);
    String cfg1 = CloudConnection.buildLogSettings(direct, file);
    if (cfg1 == null) {
      return arg;
    }
    return cfg1;
  }
  
  /**
   * Subclasses give the second source for buildLogSettings; it is fetched on every
   * resolveLogConfig call, after the direct property is read.
   */
  protected abstract String getLogConfigFile(DriverProperties params);
}
