/*
 * Validates the sample setting for LocalSettings: normalize changes nothing, and postProcess
 * builds a RestResource from the value only to see whether it parses.
 */
package dratalix.jdbc.autorest.adapter;

import java.net.URISyntaxException;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.props.GroupSpec;
import dratalix.autorestphoenix.api.props.ValueNormalizer;
import dratalix.jdbc.pxrest.adapter.RestResource;

/**
 * Rejects a "sample" value that RestResource cannot parse.
 */
public class SampleUriValidator
  implements ValueNormalizer
{
  @Override
  public void normalize(JdbcDialect dialect, GroupSpec definition, ConnectionProperties props) {}
  
  @Override
  public void postProcess(JdbcDialect dialect, GroupSpec definition, ConnectionProperties props)
    throws PhoenixException
  {
    String value = props.getString(LocalSettings.SAMPLE_KEY);
    try
    {
      // The object is discarded; only a URISyntaxException from its constructor is caught, and any
      // unchecked exception passes through unchanged.
      new RestResource(null, value);
    }
    catch (URISyntaxException uries)
    {
      // A syntax error becomes error 9503 naming the "sample" property.
      throw PhoenixErrors.createError(9503, new Object[] { LocalSettings.SAMPLE_KEY });
    }
  }
}
