/*
 * Holds a value under type code 54, given to the base constructor, and passes each setObject input
 * to the inherited setValue under the same code, TYPE_BIGINT.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.DoubleAttribute;

public class DoubleValue extends DoubleAttribute implements ObjectSetter
{
    
    public DoubleValue(BaseConnection context)
    {
        super(context, 54);
    }
    
	@Override
	public void setObject(Object x) throws SQLException
	{
		this.setValue(ObjectSetter.TYPE_BIGINT, x);
	}

}
