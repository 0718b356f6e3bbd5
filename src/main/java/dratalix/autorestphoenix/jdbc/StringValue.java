/*
 * Holds a value under type code 56, given to the base constructor, and passes each setObject input
 * to the inherited setValue under the same code, TYPE_FLOAT.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.StringAttribute;

public class StringValue extends StringAttribute implements ObjectSetter
{    
    public StringValue(BaseConnection context)
    {
        super(context, 56);
    }
    
	@Override
	public void setObject(Object x) throws SQLException
	{
		this.setValue(ObjectSetter.TYPE_FLOAT, x);
	}
}
