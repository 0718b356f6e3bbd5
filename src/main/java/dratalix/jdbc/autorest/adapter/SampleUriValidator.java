package dratalix.jdbc.autorest.adapter;

import java.net.URISyntaxException;

import dratalix.autorestphoenix.api.Catalog;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.props.PropertyDefinition;
import dratalix.autorestphoenix.api.props.ValueNormalizer;
import dratalix.jdbc.pxrest.adapter.SampleUri;

/**
 * Rejects a "sample" value that SampleUri cannot parse.
 */
public class SampleUriValidator
  implements ValueNormalizer
{
  @Override
  public void normalize(JdbcDialect dialect, PropertyDefinition definition, ConnectionProperties props) {}
  
  @Override
  public void postProcess(JdbcDialect dialect, PropertyDefinition definition, ConnectionProperties props)
    throws PhoenixException
  {
    String value = props.getString(LocalSettings.SAMPLE_KEY);
    try
    {
      // The object is built only for its parse check and then discarded.
      new SampleUri(null, value);
    }
    catch (URISyntaxException uries)
    {
      // A syntax error becomes catalog error 9503 naming the "sample" property.
      throw Catalog.createError(9503, new Object[] { LocalSettings.SAMPLE_KEY });
    }
  }
}
