/*
 * Holds a value under type code 51 and passes each setObject input to the inherited setValue under
 * that same code, ObjectSetter.TYPE_TINYINT.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.ShortAttribute;

/**
 * Value setter for type code 51.
 */
public class ShortValue extends ShortAttribute implements ObjectSetter
{
    protected ShortValue(BaseConnection context)
    {
        setConnection(context);
        type = 51;
    }
    
	@Override
	public void setObject( Object x ) throws SQLException
	{
		this.setValue(ObjectSetter.TYPE_TINYINT, x);
	}

}
