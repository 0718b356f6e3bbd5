package dratalix.autorestphoenix.api.props;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixErrors;

public class RequiredPropertyChecker implements ValueNormalizer, PropertyMarker {
  public static final RequiredPropertyChecker INSTANCE = new RequiredPropertyChecker();

  @Override
  public void normalize(JdbcDialect dialect, GroupSpec groupSpec, ConnectionProperties props) {
  }

  @Override
  public void postProcess(JdbcDialect dialect, GroupSpec groupSpec, ConnectionProperties props) {
    // The check runs in postProcess, not normalize, so a missing required value is reported only
    // on the second pass.
    if (props.isUnset(groupSpec.getName()))
      throw PhoenixErrors.missingPropertyError(groupSpec.getName());
  }
}
