package dratalix.autorestphoenix.api.props;

import dratalix.autorestphoenix.api.Dialect;
import dratalix.autorestphoenix.api.PhoenixErrors;

public class RequiredPropertyChecker implements ValueNormalizer, PropertyMarker {
  public static final RequiredPropertyChecker INSTANCE = new RequiredPropertyChecker();

  @Override
  public void apply(Dialect dialect, GroupSpec groupSpec, ConnectionProperties props) {
  }

  @Override
  public void revert(Dialect dialect, GroupSpec groupSpec, ConnectionProperties props) {
    // The check runs in revert, not apply, so a missing required value is reported only on the
    // revert pass.
    if (props.isMissing(groupSpec.getName()))
      throw PhoenixErrors.missingPropertyError(groupSpec.getName());
  }
}
