/*
 * Holds a value under type code 55 and passes each object given to setObject to the inherited
 * setValue under that same code, ObjectSetter.TYPE_REAL.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.BitAttribute;

/**
 * Value setter for type code 55.
 */
public class BitValue extends BitAttribute implements ObjectSetter
{
    protected BitValue(BaseConnection context)
    {
        setConnection(context);
        type = 55;
    }
    
	@Override
	public void setObject(Object x) throws SQLException
	{
		this.setValue(ObjectSetter.TYPE_REAL, x);
	}

}
