/*
 * Builds the AutoREST objects the framework asks for: a session for each query request, a
 * connection adapter for metadata, and the shared type mapper, and it reports schema support and
 * the dialect name. The build id is read once, when the class loads, from autorest.properties
 * located through the driver class.
 */
package dratalix.jdbc.autorest.adapter;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.io.CompoundValue;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.SchemaSource;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.query.QueryRecordBase;
import dratalix.autorestutil.ConfigurationException;
import dratalix.autorestutil.PropertiesLoader;
import dratalix.jdbc.autorest.AutoRESTDriver;
import dratalix.jdbc.pxrest.adapter.BaseTypeFactory;
import dratalix.jdbc.pxrest.adapter.SqlTypeMapper;

public class AutoRESTFactory
  extends BaseTypeFactory
{
  public static final String BUILD_ID;
  
  static
  {
    // "????" stays as the build id when loading the resource throws ConfigurationException or the
    // file has no buildid key.
    String result = "????";
    try
    {
      PropertiesLoader resource = new PropertiesLoader(AutoRESTDriver.class, "autorest.properties");
      result = resource.loadProperties().getProperty("buildid", result);
    }
    catch (ConfigurationException localConfigurationException) {}
    BUILD_ID = result;
  }
  
  public AutoRESTFactory()
  {
    super("AutoREST");
  }
  
  @Override
  public AbstractSession executeQuery(CompoundValue value, ConnectionProperties props, ConnectionProperties defaults, MetaDatabase metaDatabase)
  {
    return new AutoRESTSession(this, value, props, defaults, metaDatabase);
  }
  
  @Override
  public QueryRecordBase createQuery(AbstractSession session)
  {
    // Query records are not built by this factory; every call throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException("AutoRESTFactory.createQueryExpressionVisitorClass(PhoenixSession)");
  }
  
  @Override
  public SchemaSource buildMetadata(MetaDatabase metaDatabase, ConnectionProperties props)
  {
    // The factory itself is passed as the adapter's dialect argument.
    return new AutoRESTConnectionAdapter(metaDatabase, this, props);
  }
  
  @Override
  public boolean supportsSchemas()
  {
    return true;
  }
  
  @Override
  public String getDialectName()
  {
    return "1";
  }
  
  @Override
  public SqlTypeMapper getTypeMap()
  {
    return SqlTypeMapper.INSTANCE;
  }
}
