/*
 * Registers the AutoREST driver with the PhoenixDriver base when the class loads, wiring in its
 * factory and property sets; main registers again with only a new driver instance.
 */
package dratalix.jdbc.autorest;

import dratalix.autorestphoenix.api.PhoenixDriver;
import dratalix.jdbc.autorest.adapter.AutoRESTFactory;
import dratalix.jdbc.autorest.adapter.AutoRESTProperties;
import dratalix.jdbc.autorest.adapter.LocalSettings;

public class AutoRESTDriver
  extends PhoenixDriver
{
  static
  {
    register("AutoREST", new AutoRESTDriver(), new AutoRESTFactory(), AutoRESTProperties.INSTANCE, LocalSettings.INSTANCE, null, null);
  }
  
  public static void main(String[] args)
  {
    register(new AutoRESTDriver());
  }
}
