/*
 * Normalizes a numeric property in place: for a DOUBLE, INTEGER or LONG spec, a value that is
 * absent or exactly zero is replaced with the spec's default, so zero means "use the default"
 * rather than a real setting.
 */
package dratalix.autorestphoenix.api.props;

import dratalix.autorestphoenix.api.JdbcDialect;

/**
 * Replaces a missing or zero numeric value with the property's default value.
 */
public class ZeroValueDefaulter implements ValueNormalizer
{
	/**
	 * Shared instance; the class keeps no state, so one object can serve every property that
	 * registers it.
	 */
	public static final ZeroValueDefaulter instance = new ZeroValueDefaulter();
	
	@Override
	public void normalize(JdbcDialect dialectInfo, GroupSpec spec, ConnectionProperties property)
	{
		switch (spec.getType())
		{
			case DOUBLE:
				Double dblValue = property.getDouble(spec.getName());
				if (dblValue == null || dblValue.doubleValue() == 0.0)
					property.set(spec.getName(), spec.getDefaultValue());
			break;
			
			case INTEGER:
				Integer intValue = property.getInteger(spec.getName());
				if (intValue == null || intValue.intValue() == 0)
					property.set(spec.getName(), spec.getDefaultValue());
			break;
			
			case LONG:
				Long longValue = property.getLong(spec.getName());
				if (longValue == null || longValue.longValue() == 0L)
					property.set(spec.getName(), spec.getDefaultValue());
			break;

			// Any other type, such as a string or boolean, is left unchanged.
			default:
				break;
		}
	}

	@Override
	public void postProcess(JdbcDialect dialectInfo, GroupSpec spec, ConnectionProperties property)
	{
		// nothing happens here
	}
}
