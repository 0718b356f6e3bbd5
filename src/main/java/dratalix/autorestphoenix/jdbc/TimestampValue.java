package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import dratalix.jdbc.autorestbase.Attribute;
import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.DateTime;
import dratalix.jdbc.autorestbase.ErrorFactory;

/**
 * A container in a Data Block for a single SQL_TIMESTAMP attribute.
 */
public class TimestampValue extends DateValue
{
    TimestampValue(BaseConnection context)
    {
        super(context, 58);
    }
    
	@Override
	public Attribute copy() throws SQLException
	{
		// The copy shares the OffsetTimestamp reference and gets its calendar from the connection
		// again.
		TimestampValue result = new TimestampValue(connection);

		result.dateValue = dateValue;
		result.isNull = isNull;

		return result;
	}

	/**
	 * Returns this value as a Date object, or null for a null value.
	 */
	@Override
	public Object getObject() throws SQLException
	{
		if( isNull )
		{
			return null;
		}
		else
		{
			return toDate(null);
		}
	}

	/**
	 * Returns this value as a String.
	 */
	@Override
	public String getString() throws SQLException
	{
        return toDate(null).toString();
	}

	/**
	 * Returns this value as a String, or null for a null value.
	 * A maximum length other than -1 truncates the result.
	 */
	@Override
	public String getString(int maxLength, ErrorFactory errorFactory) throws SQLException
	{
		if( isNull )
			return null;
        
        String stringValue;

		try
		{
			stringValue = toDate(null).toString();
            
            // -1 means no limit. Otherwise the text is cut to its first maxLength characters.
            if( maxLength != -1 && stringValue.length() > maxLength )
            {
                stringValue = stringValue.substring(0, maxLength);
            }

		}
        catch (Exception e)
        {
            if( e instanceof SQLException )
                throw (SQLException)e;
			else
				throw errorFactory.createException(6024);
        }
        
        return stringValue;
    }

	/**
	 * Returns this value as a DateTime.
	 */
	@Override
	public DateTime getDateTime() throws SQLException
	{
		return toDateTime(null);
	}

	/**
	 * Returns this value as a DateTime, or null for a null value.
	 */
	@Override
	public DateTime getDateTime(int index,	ErrorFactory errorFactory) throws SQLException
	{
		if( isNull )
		{
			return null;
		}
		try
		{
			return toDateTime(null);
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

	/**
	 * Returns this value as a DateTime using the given calendar,
	 * or null for a null value.
	 */
	@Override
	public DateTime getDateTime( int index, Calendar calendar, ErrorFactory errorFactory) throws SQLException
	{
			if( isNull )
			{
				return null;
			}
			try
        	{
            	return toDateTime(calendar);
        	}
        	catch (Exception e)
        	{
            	if( e instanceof SQLException )
                	throw (SQLException)e;
				else
					throw errorFactory.createException(6024);
        	}
    }

    private final DateTime toDateTime(Calendar cal)
    {
        if( cal == null )
			cal = getCalendar();
		
		// The calendar passed in, or the one from the connection, is cleared and overwritten. Only
		// whole seconds are kept, and the nanos are given as 0.
		cal.clear();
        cal.setTimeInMillis(dateValue.getSeconds() * 1000L);
		return new DateTime(cal, 0);

	}

	@Override
	public Timestamp getTimestamp(ErrorFactory errorFactory) throws SQLException
	{
		if (dateValue == null) return null;
		// Example: 1 s and 250,000,000 ns give 1,250 ms. The result then shifts by the connection
		// zone's offset minus the default zone's offset. When both zones are the same, the two
		// cancel out.
		long t = dateValue.getSeconds() * 1000L;
		t += dateValue.getNanos()/1000000;
		int t1 = calendar.getTimeZone().getOffset(t);
		int t2 = -Calendar.getInstance().
			getTimeZone().getOffset(t);

		Timestamp result = new Timestamp(t + t1 + t2);
		return result;
	}
    
    @Override
    public void copyFrom(Attribute attribute)
        throws SQLException
    {
        super.copyFrom(attribute);
        // After copying, the type is 11, whatever code the constructor set.
        type = 11;
    }
}
