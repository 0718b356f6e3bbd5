/*
 * Sets the property to its GroupSpec default in normalize and overwrites any value already
 * present, unlike DefaultValueFiller, which fills only unset ones; postProcess does nothing.
 */
package dratalix.autorestphoenix.api.props;

import dratalix.autorestphoenix.api.JdbcDialect;

public class PropertyCopier implements ValueNormalizer {
  public static final PropertyCopier INSTANCE = new PropertyCopier();

  @Override
  public void normalize(JdbcDialect dialect, GroupSpec groupSpec, ConnectionProperties props) {
    props.set(groupSpec.getName(), groupSpec.getDefaultValue());
  }

  @Override
  public void postProcess(JdbcDialect dialect, GroupSpec groupSpec, ConnectionProperties props) {
  }
}
