package dratalix.jdbc.autorestbase;

import java.util.Calendar;

/**
 * A calendar time with nanoseconds, as the date and time values hand it to the getters.
 */
public class DateTime
{
   private final Calendar calendar;
   private final int nanos;

   public DateTime(Calendar calendar, int nanos)
   {
      this.calendar = calendar;
      this.nanos = nanos;
   }

   /**
    * The given fields in the calendar's zone; fields out of range roll over, so 90 seconds are
    * 1 minute 30.
    */
   public DateTime(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar calendar)
   {
      calendar.clear();
      calendar.setLenient(true);
      calendar.set(year, month, day, hour, minute, second);
      this.calendar = calendar;
      this.nanos = nanos;
   }

   public long getTimeInMillis()
   {
      return calendar.getTimeInMillis();
   }

   public int getNanos()
   {
      return nanos;
   }

   /** The time of day as HH:mm:ss with scale fractional digits. */
   public String format(int scale)
   {
      return format(new char[18], scale);
   }

   /** As format(int), built in the given buffer (at least 18 characters). */
   public String format(char[] buffer, int scale)
   {
      int length = 0;
      for (int field : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND }) {
         if (length > 0)
            buffer[length++] = ':';
         int value = calendar.get(field);
         buffer[length++] = (char) ('0' + value / 10);
         buffer[length++] = (char) ('0' + value % 10);
      }
      if (scale > 0) {
         buffer[length++] = '.';
         String digits = String.valueOf(1000000000 + nanos).substring(1);
         for (int i = 0; i < scale && i < 9; i++)
            buffer[length++] = digits.charAt(i);
      }
      return new String(buffer, 0, length);
   }
}
