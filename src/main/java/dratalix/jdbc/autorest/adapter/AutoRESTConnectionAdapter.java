/*
 * Metadata adapter for the AutoREST REST layer that reports the factory's build id, revision 1 and
 * a version string, names its root group, and supplies an OAuthAdapter bound to itself whenever a
 * fallback reader is requested.
 */
package dratalix.jdbc.autorest.adapter;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.jdbc.pxrest.adapter.RestAdapter;
import dratalix.jdbc.pxrest.adapter.RestLoader;

public class AutoRESTConnectionAdapter
  extends RestAdapter
{
  public static final String ADAPTER_NAME = "AUTOREST";
  
  public AutoRESTConnectionAdapter(MetaDatabase metaDatabase, JdbcDialect dialect, ConnectionProperties props)
  {
    super(metaDatabase, dialect, props);
  }
  
  @Override
  public String getBuildId()
  {
    return AutoRESTFactory.BUILD_ID;
  }
  
  @Override
  public int getRevision()
  {
    return 1;
  }
  
  @Override
  public String getVersionString()
  {
    // An unset inherited version is reported as "1".
    return this.version == null ? "1" : this.version;
  }
  
  @Override
  protected String rootGroupName()
  {
    return "AUTOREST";
  }
  
  @Override
  protected RestLoader createFallbackReader()
  {
    return new OAuthAdapter(this);
  }
}
