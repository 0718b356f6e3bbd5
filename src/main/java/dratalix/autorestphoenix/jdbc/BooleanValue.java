package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.ByteAttribute;

/**
 * Stores 0 when the first byte of the binary value is zero, else 1.
 */
public class BooleanValue extends ByteAttribute implements ObjectSetter
{
    public BooleanValue(BaseConnection context)
    {
        super(context, 61);
    }
    
	@Override
	public void setObject(Object x) throws SQLException
	{
		if (x == null)
		{
			clearValue();
		}
		else
		{
			// Only the first byte is read. Any nonzero byte, e.g. 0x7F, stores 1. An empty array
			// throws ArrayIndexOutOfBoundsException.
			value = (byte)(((dratalix.autorestphoenix.sql.types.BinaryValue)x).getBytes()[0] == 0 ? 0 : 1);
			isNull = false;
		}
	}

}
