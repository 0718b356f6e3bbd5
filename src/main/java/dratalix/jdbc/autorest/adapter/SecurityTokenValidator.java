/*
 * Requires securitytoken when the URL-parameter or HTTP-header authentication method is chosen,
 * raising a missing-property error otherwise; normalize does nothing.
 */
package dratalix.jdbc.autorest.adapter;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.props.GroupSpec;
import dratalix.autorestphoenix.api.props.ValueNormalizer;

public class SecurityTokenValidator
  implements ValueNormalizer
{
  public static final SecurityTokenValidator INSTANCE = new SecurityTokenValidator();
  
  @Override
  public void normalize(JdbcDialect dialect, GroupSpec definition, ConnectionProperties props) {}
  
  @Override
  public void postProcess(JdbcDialect diver, GroupSpec definition, ConnectionProperties props)
    throws PhoenixException
  {
    String auth = props.getString("authenticationmethod");
    // The match ignores case, so "httpheader" also requires the token; any other method, or a null
    // value, fails both comparisons and skips the check.
    if (("UrlParameter".equalsIgnoreCase(auth)) || ("HttpHeader".equalsIgnoreCase(auth))) {
      if (props.isUnset("securitytoken")) {
        throw PhoenixErrors.missingPropertyError("securitytoken");
      }
    }
  }
}
