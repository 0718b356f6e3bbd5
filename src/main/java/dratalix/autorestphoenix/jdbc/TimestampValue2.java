/*
 * Holds a time-of-day value as an IntervalValue of seconds, nanoseconds and an offset, moves it to
 * and from the wire, and converts it to Time, Timestamp, DateTime and text. When serialized, a
 * boolean null flag comes first and the three ints follow only for non-null values; readValue
 * reads them back in that order. Time and Timestamp conversions place the seconds on the current
 * date to pick a zone offset from a calendar, then subtract the JVM default zone's raw offset. The
 * getString, getTime and getDateTime variants that take an ErrorFactory return null for null
 * values and turn non-SQL failures into error 6024.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import dratalix.autorestphoenix.sql.types.IntervalValue;
import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.Attribute;
import dratalix.jdbc.autorestbase.ValueReader;
import dratalix.jdbc.autorestbase.ParameterWriter;
import dratalix.jdbc.autorestbase.ErrorFactory;
import dratalix.jdbc.autorestbase.DateTime;

public class TimestampValue2 extends Attribute implements ObjectSetter
{
  IntervalValue interval;
  Calendar calendar;
  short scale;
  boolean localTimezone;

  TimestampValue2(BaseConnection connection, int scale)
  {
    this.connection = connection;
    this.type = 60;
    // The connection's implementation must be a CloudConnection, or the cast throws
    // ClassCastException.
    this.calendar = ((CloudConnection)connection.implementation).getCalendar();
    this.scale = ((short)scale);
    // The property is looked up under its upper-cased name and compared to local ignoring case.
    this.localTimezone = "local".equalsIgnoreCase(connection.getProperties().getProperty("timeLiteralDefaultTimezone".toUpperCase()).value);
  }
  
  @Override
  public void writeValue(ParameterWriter out) throws SQLException
  {
    out.write(this.isNull);
    if (!this.isNull)
    {
      // Seconds, nanos and offset must stay in this order to match the reads in readValue.
      out.writeInt(this.interval.getSeconds());
      out.writeInt(this.interval.getNanos());
      out.writeInt(this.interval.getOffset());
    }
  }
  
  @Override
  public void readValue(ValueReader in) throws SQLException
  {
    this.isNull = in.readBoolean();
    if (this.isNull)
    {
      this.interval = null;
    }
    else
    {
      int seconds = in.readInt();
      int nanos = in.readInt();
      int offset = in.readInt();
      this.interval = new IntervalValue(seconds, nanos, offset);
    }
  }
  
  @Override
  public void setObject(Object o) throws SQLException
  {
    if (o == null)
    {
      this.interval = null;
      this.isNull = true;
    }
    else
    {
      this.isNull = false;
      // Any non-null argument must be an IntervalValue; other types fail the cast with
      // ClassCastException.
      this.interval = ((IntervalValue)o);
    }
  }
  
  @Override
  public void setNull(int type) throws SQLException
  {
    this.interval = null;
    this.isNull = true;
  }
  
  @Override
  public Attribute copy()
    throws SQLException
  {
    TimestampValue2 nv = new TimestampValue2(this.connection, this.scale);
    // The copy shares the same IntervalValue object rather than a clone of it.
    nv.interval = this.interval;
    nv.isNull = this.isNull;
    return nv;
  }
  
  @Override
  public Object getObject() throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return toTime((Calendar)null);
  }
  
  StringBuilder buffer = null;
  static final String NANOS_SUFFIX = ".000000000";
  
  @Override
  public String getString() throws SQLException
  {
    String baseString = toTime((Calendar)null).toString();
    int fraction = this.interval.getNanos();
    // With zero nanos, or with a scale of 0, the result is only the Time string with no fraction.
    if (fraction > 0)
    {
      String fractionString;
      int numDupes;
      if (this.buffer == null)
      {
        this.buffer = new StringBuilder(100);
      }
      else
      {
        this.buffer.setLength(0);
      }
      this.buffer.append(baseString);
      
      int fDigits = this.scale;
      if (fDigits > 0)
      {
        // left-pad the fraction to nine digits, then cut it down to the scale
        this.buffer.append(".000000000");
        fractionString = String.valueOf(fraction);
        numDupes = fractionString.length();
        
        StringBuilder sb = this.buffer;sb.setLength(sb.length() - numDupes);
        this.buffer.append(fractionString);
        
        // Example with scale 3 and nanos 5000000: the 7-digit string trims .000000000 to .00,
        // appending gives .005000000, and cutting 9 - 3 characters leaves .005.
        sb = this.buffer;sb.setLength(sb.length() - 9 + fDigits);
      }
      baseString = this.buffer.toString();
    }
    return baseString;
  }
  
  @Override
  public String getString(int lengthLimit, ErrorFactory driver)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      String v = getString();
      // A limit of -1 means no truncation; otherwise the text is cut to at most lengthLimit
      // characters.
      if ((lengthLimit != -1) && (v.length() > lengthLimit)) {
        v = v.substring(0, lengthLimit);
      }
      return v;
    }
    catch (Exception exc)
    {
      if ((exc instanceof SQLException)) {
        throw ((SQLException)exc);
      }
      // SQLExceptions are rethrown unchanged, and any other failure, such as a
      // NullPointerException from the conversion, becomes error 6024.
      throw driver.createException(6024);
    }
  }
  
  @Override
  public Time getTime()
    throws SQLException
  {
    return toTime((Calendar)null);
  }
  
  @Override
  public Time getTime(int col, ErrorFactory driver)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      return toTime((Calendar)null);
    }
    catch (Exception exc)
    {
      if ((exc instanceof SQLException)) {
        throw ((SQLException)exc);
      }
      throw driver.createException(6024);
    }
  }
  
  @Override
  public Timestamp getTimestamp(ErrorFactory connection)
      throws SQLException
    {
      // This checks interval rather than isNull, and it reports no failure through the factory.
      if (this.interval == null) {
        return null;
      }
      long now1 = System.currentTimeMillis();
      long now = now1 / 86400000L * 86400000L;
      // Example: 01:00 gives value 3,600,000 ms; with a calendar zone at UTC+2 and a default zone
      // at UTC+1, the result is 3,600,000 + 7,200,000 - 3,600,000 = 7,200,000 ms.
      long value = this.interval.getSeconds() * 1000 + this.interval.getNanos() / 1000000;
      TimeZone timeZone1 = this.calendar.getTimeZone();
      int offset1 = timeZone1.getOffset(now + value);
      
      TimeZone timeZone2 = Calendar.getInstance().getTimeZone();
      int offset2 = -timeZone2.getRawOffset();
      
      return new Timestamp(value + offset1 + offset2);
    }
  
  @Override
  public Time getTime(int ci, Calendar cal, ErrorFactory driver)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // The caller's calendar zone replaces the connection's calendar when finding the offset.
      return toTime(cal);
    }
    catch (Exception exc)
    {
      if ((exc instanceof SQLException)) {
        throw ((SQLException)exc);
      }
      throw driver.createException(6024);
    }
  }
  
  @Override
  public DateTime getDateTime(int col, ErrorFactory driver)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      return toDate((Calendar)null);
    }
    catch (Exception exc)
    {
      if ((exc instanceof SQLException)) {
        throw ((SQLException)exc);
      }
      throw driver.createException(6024);
    }
  }
  
  @Override
  public DateTime getDateTime(int col, Calendar cal, ErrorFactory driver)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      return toDate(cal);
    }
    catch (Exception exc)
    {
      if ((exc instanceof SQLException)) {
        throw ((SQLException)exc);
      }
      throw driver.createException(6024);
    }
  }
  
  private final DateTime toDate(Calendar cal)
  {
    if (cal == null) {
      cal = this.calendar;
    }
    // Unlike toTime, the interval's offset is added to the seconds here, and the result is built
    // from a 1970 base date with the chosen calendar.
    return new DateTime(1970, 0, 1, 0, 0, this.interval.getSeconds() + this.interval.getOffset(), this.interval.getNanos(), cal);
  }
  
  private final Time toTime(Calendar cal)
  {
    if (cal == null) {
      cal = this.calendar;
    }
    // the zone offset is taken for this time of day on the current date
    long now1 = System.currentTimeMillis();
    // Integer division floors the current time to midnight UTC, so the offset lookup uses today's
    // date plus the time of day.
    long now = now1 / 86400000L * 86400000L;
    long value = this.interval.getSeconds() * 1000 + this.interval.getNanos() / 1000000;
    TimeZone timeZone1 = cal.getTimeZone();
    int offset1 = timeZone1.getOffset(now + value);
    
    TimeZone timeZone2 = Calendar.getInstance().getTimeZone();
    int offset2 = -timeZone2.getRawOffset();
    
    return new Time(value + offset1 + offset2);
  }
  
  @Override
  public void copyFrom(Attribute o)
    throws SQLException
  {
    // The null test runs after super.copyFrom, so it sees whatever state that call leaves.
    super.copyFrom(o);
    if (this.isNull)
    {
      this.interval = null;
    }
    else if ((o instanceof TimestampValue2))
    {
      this.interval = ((TimestampValue2)o).interval;
    }
    else
    {
      // Other attribute kinds are read as a Time and split into whole seconds and nanos, for
      // example 12,345,678 ms gives 12345 seconds and 678,000,000 nanos.
      Time t = o.getTime(-9999, this.connection.getErrorFactory());
      long v = t.getTime();
      int truncated = (int)(v / 1000L);
      v -= truncated * 1000;
      int nanos = (int)(v * 1000000L);
      this.interval = new IntervalValue(truncated, nanos);
    }
    // The type becomes 12 after a copy, whereas the constructor sets 60.
    this.type = 12;
  }
}
