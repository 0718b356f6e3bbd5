/*
 * Fills each unset property with a zero-like default chosen by its GroupSpec type: false, 0.0, 0,
 * 0L, an empty char array or an empty string. The work happens only in normalize, and a value that
 * is already set is left as it is; postProcess does nothing.
 */
package dratalix.autorestphoenix.api.props;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestutil.BinaryConstants;

public class DefaultValueFiller implements ValueNormalizer {
  /**
   * The class has no per-instance state, so this one shared object can serve every call.
   */
  public static final DefaultValueFiller INSTANCE = new DefaultValueFiller();
  static final Double ZERO_DOUBLE = Double.valueOf(0.0D);
  static final Integer ZERO_INTEGER = Integer.valueOf(0);
  static final Long ZERO_LONG = Long.valueOf(0L);
  static final char[] EMPTY_SECRET = BinaryConstants.EMPTY_CHARS;
  static final String EMPTY_STRING = "";

  @Override
  public void normalize(JdbcDialect dialect, GroupSpec groupSpec, ConnectionProperties props) {
    // Types without a case here leave the property untouched, whether it is set or not.
    switch (groupSpec.getType())
    {
    case BOOLEAN:
      if (props.isUnset(groupSpec.getName()))
        props.set(groupSpec.getName(), Boolean.FALSE);

      break;
    case DOUBLE:
      if (props.isUnset(groupSpec.getName()))
        props.set(groupSpec.getName(), ZERO_DOUBLE);

      break;
    case INTEGER:
      if (props.isUnset(groupSpec.getName()))
        props.set(groupSpec.getName(), ZERO_INTEGER);

      break;
    case LONG:
      if (props.isUnset(groupSpec.getName()))
        props.set(groupSpec.getName(), ZERO_LONG);

      break;
    case SECRET:
      if (props.isUnset(groupSpec.getName()))
        props.set(groupSpec.getName(), EMPTY_SECRET);

      break;
    case STRING:
      if (props.isUnset(groupSpec.getName()))
        props.set(groupSpec.getName(), (Object) "");

      break;
    }
  }

  @Override
  public void postProcess(JdbcDialect dialect, GroupSpec groupSpec, ConnectionProperties props)
  {
  }
}
