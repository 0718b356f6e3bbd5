/*
 * Holds an int under type code 52; setObject passes TYPE_SMALLINT to the local setValue, which
 * ignores that code.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.IntAttribute;

public class NumberValue extends IntAttribute implements ObjectSetter
{
    protected NumberValue(BaseConnection context)
    {
        super(context, 52);
    }
    
	@Override
	public void setObject(Object x) throws SQLException
	{
		setValue(ObjectSetter.TYPE_SMALLINT, x);
	}

	/**
	 * Null input only sets the flag and leaves the old int in place; other input must be a Number,
	 * so 3.9 is stored as 3. The cache is cleared in both cases.
	 */
	@Override
	public void setValue(int type, Object value)
		throws SQLException
	{
		if (value == null)
		{
			isNull = true;
		}
		else
		{
			this.value = ((Number)value).intValue();
			isNull = false;
		}
		cacheValid = false;
		cachedValue = null;
	}

}
