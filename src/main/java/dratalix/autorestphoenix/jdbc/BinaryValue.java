package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.BinaryAttribute;

/**
 * BinaryValue provides the base functionality for reading and writing
 * binary type data.
 */
public class BinaryValue extends BinaryAttribute implements ObjectSetter
{
    protected BinaryValue(BaseConnection context)
    {
        setConnection(context);
        type = 57;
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
			// Input that is not null must be a BinaryValue. A BinaryValue whose bytes are null is
			// stored as SQL null.
			byte[] bytes = ((dratalix.autorestphoenix.sql.types.BinaryValue)x).getBytes();
			// The cache is cleared so a conversion of the earlier value is not returned. The byte
			// array is kept by reference.
			cacheValid = false;
			cachedValue = null;
			if (bytes == null)
			{
				isNull = true;
				value = null;
			}
			else
			{
				isNull = false;
				value = bytes;
			}
		}
	}

}
