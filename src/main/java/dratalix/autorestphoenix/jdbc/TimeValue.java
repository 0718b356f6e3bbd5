package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import dratalix.jdbc.autorestbase.Attribute;
import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.DateTime;
import dratalix.jdbc.autorestbase.ErrorFactory;

/**
 * A container in a Data Block for a single SQL_TIME attribute.
 */
public class TimeValue extends DateValue
{
	int scale;
    
	/**
	 * A 40-character scratch buffer, created on first use and reused by every getString call on
	 * this instance.
	 */
	char buffer[];

	TimeValue(BaseConnection context, int scale)
	{
        super(context, 60);
		// scale is used for formatting and is carried into copies.
		this.scale = scale;
	}

	/**
	 * Returns this value as a DateTime, or null for a null value.
	 */
	@Override
	public Object getObject() throws SQLException
	{
		if (isNull)  return null;
		return toDateTime(null);
	}

	/**
	 * Returns this value as a String formatted with this value's scale.
	 */
	@Override
	public String getString() throws SQLException
	{
		return toDateTime(null).format(scale);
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
		try
		{
			DateTime date_time = toDateTime(null);
			String result;
			if (buffer == null)
			{
				buffer = new char[40];
			}
			result = date_time.format(buffer, scale);
			if( maxLength != -1 && result.length() > maxLength )
			{
				result = result.substring(0, maxLength);
			}
			return result;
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
	 * Returns this value as a Time.
	 */
	@Override
	public Time getTime() throws SQLException
	{
		return toTime(null);
	}

	/**
	 * Returns this value as a Time, or null for a null value.
	 */
	@Override
	public Time getTime(int index, ErrorFactory errorFactory) throws SQLException
	{
		if( isNull )
		{
			return null;
		}
		try
		{
			return toTime(null);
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
	 * Returns this value as a Time, or null for a null value.
	 */
	@Override
	public Time getTime( int index, Calendar calendar, ErrorFactory errorFactory) throws SQLException
	{
		if( isNull )
		{
			return null;
		}
		try
		{
			return toTime(calendar);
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
	public DateTime getDateTime(int index, ErrorFactory errorFactory)
		throws SQLException
	{
		if( isNull )
			return null;
		try
		{
			DateTime result=  toDateTime(null);
			return result;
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
	 * Returns this value as a DateTime using the given calendar,
	 * or null for a null value.
	 */
	@Override
	public DateTime getDateTime(int index, Calendar calendar, ErrorFactory errorFactory) throws SQLException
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

	/**
	 * Returns this value as a SQL Timestamp object, or null when no value is set.
	 */
	@Override
	public Timestamp getTimestamp(ErrorFactory errorFactory) throws SQLException
	{
		if (dateValue == null) return null;
		long t = dateValue.getSeconds() * 1000L;
		// This is the same zone shift as in TimestampValue, but sub-second millis are not added
		// here.
		int t1 = calendar.getTimeZone().getOffset(t);
		int t2 = -Calendar.getInstance().
			getTimeZone().getOffset(t);

		Timestamp tresult = new Timestamp(t + t1 + t2);
		// setNanos replaces the fractional second. A zero nanos value leaves it as the
		// whole-second result.
		if( dateValue.getNanos() != 0 )
			tresult.setNanos(dateValue.getNanos());
		return tresult;
	}

	@Override
	public Attribute copy() throws SQLException
	{
		// The copy keeps scale and shares the OffsetTimestamp reference.
		TimeValue result = new TimeValue(connection, scale);

		result.dateValue = dateValue;
		result.isNull = isNull;

		return result;
	}

    // keeps only the time of day
    private final Time toTime(Calendar cal)
	{
		// The shift uses the connection zone's offset at t minus the default zone's raw offset,
		// which leaves out daylight saving.
		long t = dateValue.getSeconds() * 1000L;
		t += dateValue.getNanos()/1000000;
		int t1 = calendar.getTimeZone().getOffset(t);
		int t2 = -Calendar.getInstance().
			getTimeZone().getRawOffset();

		// Adding one day before % keeps small negative sums in range. Example: (-3,600,000 +
		// 86,400,000) % 86,400,000 = 82,800,000, which is 23:00.
		Time result = new Time((t + t1 + t2 + 86400000L) % 86400000L);
		return result;
	}

	
	final DateTime toDateTime(Calendar cal) throws SQLException{
		if( cal == null )
			cal = getCalendar();
		
		// The target calendar is cleared and overwritten. The offset is taken from the connection
		// calendar, not from cal.
		cal.clear();
		long millis = dateValue.getSeconds() * 1000L;
		// Example: offset 3600 with a UTC connection zone adds 3,600,000 ms. The nanos are passed
		// on to DateTime.
		millis += (dateValue.getOffsetSeconds() * 1000 - calendar.getTimeZone().getOffset(millis));
		cal.setTimeInMillis(millis);
		return new DateTime(cal, dateValue.getNanos());
	}	
    
    @Override
    public void copyFrom(Attribute attribute)
        throws SQLException
    {
        super.copyFrom(attribute);
        // After copying, the type is 13, whatever code the constructor set.
        type = 13;
    }
}
