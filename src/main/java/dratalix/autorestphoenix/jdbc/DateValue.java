/*
 * Holds a date-time as an OffsetTimestamp made of epoch seconds, nanoseconds and an offset in
 * seconds, under a type code chosen by the caller. setObject, readValue and copyFrom fill that
 * field, writeValue sends it out in the layout readValue expects, and toDate turns it into a
 * java.sql.Date. The connection's Calendar is captured in the constructor for subclasses to use.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.TimeZone;

import dratalix.autorestphoenix.sql.types.OffsetTimestamp;
import dratalix.jdbc.autorestbase.Attribute;
import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.DateTime;
import dratalix.jdbc.autorestbase.ErrorFactory;
import dratalix.jdbc.autorestbase.ParameterWriter;
import dratalix.jdbc.autorestbase.ValueReader;

/**
 * DateValue provides the base functionality to decode a DATE, TIME or TIMESTAMP.
 */
public class DateValue extends Attribute implements ObjectSetter
{
	/**
	 * Null whenever isNull is set by setObject, setNull, readValue or copyFrom.
	 */
	OffsetTimestamp dateValue;

	Calendar calendar;

	DateValue(BaseConnection context, int type)
	{
		connection = context;
		this.type = type;
        
        // The connection's implementation must be a CloudConnection, or this cast throws
        // ClassCastException.
        this.calendar = ((CloudConnection) context.implementation).getCalendar();
	}

	@Override
	public void setObject(Object x) throws SQLException
	{
		if (x == null)
		{
            dateValue = null;
            isNull = true;
		}
        else
        {
            // Input that is not null must be an OffsetTimestamp; any other type throws
            // ClassCastException.
            dateValue = (OffsetTimestamp)x;
            isNull = false;
            
        }
	}
	
    @Override
    public void writeValue(ParameterWriter pw) throws SQLException
    {
		// Layout: the null flag, then, only for a value that is not null, the long seconds, the
		// int nanos and the int offset seconds, in that order.
		pw.write(isNull);
		if (isNull == false) // if not null
		{
			pw.write(dateValue.getSeconds());
			pw.writeInt(dateValue.getNanos());
			pw.writeInt(dateValue.getOffsetSeconds());
		}
    }

    @Override
    public void readValue(ValueReader ar) throws SQLException
    {
		isNull = ar.readBoolean();
		if (isNull)
		{
			dateValue = null;
		}
		else
		{
			long s = ar.readLong();
			int n = ar.readInt();
			int z = ar.readInt();
			dateValue = new OffsetTimestamp(s, n, z);
		}
    }

	/**
	 * Sets this DateValue object to a null value.
	 */
	@Override
	public void setNull(int index) throws SQLException
	{
		dateValue = null;
        isNull = true;
        
	}

	/**
	 * Returns this value as a Date object.
	 */
	@Override
	public Date getDate() throws SQLException
	{
		return toDate(null);
	}

	/**
	 * Returns this value as a Date object, or null for a null value.
	 * Conversion failures are reported as a SQLException.
	 */
	@Override
	public Date getDate(int index, ErrorFactory errorFactory) throws SQLException
	{
		if( isNull )
		{
			return null;
		}
		// Conversion failures that are not SQLExceptions become the error factory's exception for
		// code 6024.
		try
		{
			return toDate(null);
		}
		catch (Exception e)
		{
			if( e instanceof SQLException )
				throw (SQLException)e;
			else
				throw errorFactory.createException(6024);
		}
	}

	/**
	 * Returns this value as a Date object, or null for a null value.
	 * Conversion failures are reported as a SQLException.
	 */
	@Override
	public Date getDate(int i, Calendar calendar, ErrorFactory errorFactory) throws SQLException
	{
		if( isNull )
		{
			return null;
		}
		
		try
		{
			return toDate(calendar);
		}
		catch (Exception e)
		{
			if( e instanceof SQLException )
			{
				throw (SQLException)e;
			}
			else
			{
				throw errorFactory.createException(6024);
			}
		}
	}

	protected Date toDate(Calendar calendar)
	{
		// Shifts the epoch milliseconds by the stored offset and back by the JVM default zone's
		// offset at that instant; the calendar argument is not read. With 0 seconds, an offset of
		// 3600 and a UTC default zone, the Date holds 3,600,000 ms.
		long time = dateValue.getSeconds() * 1000L;
		TimeZone timeZone = Calendar.getInstance().
			getTimeZone();
		time += dateValue.getOffsetSeconds() * 1000
				- timeZone.getOffset(time);
		return new Date(time);
	}
    
    @Override
    public void copyFrom(Attribute attribute)
        throws SQLException
    {
        super.copyFrom(attribute);
        
        if( isNull )
        {
            dateValue = null;
        }
        else if( attribute instanceof DateValue )
        {
            dateValue = ((DateValue)attribute).dateValue;
        }
        else
        {
            DateTime dateTime = attribute.getDateTime(
                    -9999,
                    connection.getErrorFactory());
            // Keeps whole seconds only, so 1,500 ms becomes 1; the nanos are carried separately
            // and no offset is given to the new timestamp.
            long timeStamp = dateTime.getTimeInMillis() / 1000;
            int nanos = dateTime.getNanos();
            dateValue = new OffsetTimestamp(timeStamp, nanos);
        }
    }
	
	protected Calendar getCalendar()
	{
		return calendar;
	}
}
