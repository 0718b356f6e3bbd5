package dratalix.jdbc.autorestbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The holder of one column value of a row: it is set from the engine's value, copied between
 * rows, written to and read from the server protocol, and read by the JDBC getters. A getter the
 * value cannot serve fails with error 6024.
 */
public abstract class Attribute implements Cloneable
{
   protected BaseConnection connection;
   protected int type;
   protected boolean isNull = true;
   /** The converted form of the value (e.g. its text), valid while cacheValid is set. */
   protected boolean cacheValid;
   protected Object cachedValue;

   public void setConnection(BaseConnection connection)
   {
      this.connection = connection;
   }

   public void setNull(int type) throws SQLException
   {
      isNull = true;
      cacheValid = false;
      cachedValue = null;
   }

   public abstract void writeValue(ParameterWriter out) throws SQLException;

   public abstract void readValue(ValueReader in) throws SQLException;

   /** A copy holding the same value. */
   public Attribute copy() throws SQLException
   {
      try {
         return (Attribute) clone();
      }
      catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Takes the null state of the other value; subclasses take the value itself. */
   public void copyFrom(Attribute attribute) throws SQLException
   {
      isNull = attribute.isNull;
      cacheValid = false;
      cachedValue = null;
   }

   protected SQLException unsupported(ErrorFactory errorFactory)
   {
      return (errorFactory != null ? errorFactory : connection.getErrorFactory()).createException(6024);
   }

   public Object getObject() throws SQLException
   {
      throw unsupported(null);
   }

   public String getString() throws SQLException
   {
      return isNull ? null : String.valueOf(getObject());
   }

   /** The text of the value, cut to maxLength characters unless maxLength is -1. */
   public String getString(int maxLength, ErrorFactory errorFactory) throws SQLException
   {
      String text = getString();
      return text == null || maxLength == -1 || text.length() <= maxLength ? text : text.substring(0, maxLength);
   }

   public Date getDate() throws SQLException
   {
      throw unsupported(null);
   }

   public Date getDate(int index, ErrorFactory errorFactory) throws SQLException
   {
      throw unsupported(errorFactory);
   }

   public Date getDate(int index, Calendar calendar, ErrorFactory errorFactory) throws SQLException
   {
      throw unsupported(errorFactory);
   }

   public DateTime getDateTime() throws SQLException
   {
      throw unsupported(null);
   }

   public DateTime getDateTime(int index, ErrorFactory errorFactory) throws SQLException
   {
      throw unsupported(errorFactory);
   }

   public DateTime getDateTime(int index, Calendar calendar, ErrorFactory errorFactory) throws SQLException
   {
      throw unsupported(errorFactory);
   }

   public Time getTime() throws SQLException
   {
      throw unsupported(null);
   }

   public Time getTime(int index, ErrorFactory errorFactory) throws SQLException
   {
      throw unsupported(errorFactory);
   }

   public Time getTime(int index, Calendar calendar, ErrorFactory errorFactory) throws SQLException
   {
      throw unsupported(errorFactory);
   }

   public Timestamp getTimestamp(ErrorFactory errorFactory) throws SQLException
   {
      throw unsupported(errorFactory);
   }
}
