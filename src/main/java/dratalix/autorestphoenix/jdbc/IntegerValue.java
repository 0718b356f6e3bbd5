/*
 * Holds a numeric attribute under type code 53 as a stored number plus a separate int, intValue,
 * which goes along with it through copy, writeValue and readValue.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

import dratalix.jdbc.autorestbase.Attribute;
import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.ErrorFactory;
import dratalix.jdbc.autorestbase.NumericAttribute;
import dratalix.jdbc.autorestbase.ParameterWriter;
import dratalix.jdbc.autorestbase.ValueReader;

/**
 * A container in a Data Block for a single SQL_INTEGER attribute.
 */
public class IntegerValue extends NumericAttribute implements ObjectSetter

{
	public int intValue;

	public IntegerValue(BaseConnection context, int value)
	{
		super(context, 53);
		intValue = value;
		
	}

	/**
	 * This overload takes an IntegerValue, so it runs only when the argument's static type is
	 * IntegerValue.
	 */
	public void copyFrom(IntegerValue attribute)
		throws SQLException
	{
		super.copyFrom(attribute);
		intValue = attribute.intValue;
	}

	@Override
	public Attribute copy() throws SQLException
	{
		IntegerValue copy = new IntegerValue(connection,intValue);
		copy.isNull = isNull;
		copy.value = super.value;

		return copy;
	}
	
	@Override
	public void writeValue(ParameterWriter pw)
		throws SQLException
	{
		// intValue is written even for a null value, while the number follows only when not null;
		// readValue reads them back in this order.
		pw.write(isNull);
		pw.writeInt(intValue);
		
		if (isNull == false) // if not null
			pw.write(super.value);
	}
	
	@Override
	public void readValue(ValueReader ar)
		throws SQLException
	{
		isNull = ar.readBoolean();
		intValue = ar.readInt();
		
		if (isNull == false)
		{
			super.value = ar.readDouble();
		}

		cacheValid = false;
		cachedValue = null;
	}

	@Override
	public void setObject(Object x) throws SQLException
	{
		this.setValue(ObjectSetter.TYPE_INTEGER, x);
	}

	@Override
	public String getString(int i, ErrorFactory errorFactory) throws SQLException
	{
		if (isNull)
		{
			return null;
		}
		// Code 7 narrows the stored number to float before formatting, so 1.0/3 prints 0.33333334.
		if (intValue == 7) // float type code
		{
			return String.valueOf((float) super.value );
		}
		else
		{
			return super.getString( i, errorFactory );
		}
	}
}
