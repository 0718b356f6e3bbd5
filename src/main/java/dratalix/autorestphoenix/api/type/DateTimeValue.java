package dratalix.autorestphoenix.api.type;

import java.time.Instant;
import java.time.ZoneOffset;

import dratalix.autorestphoenix.sql.types.OffsetTimestamp;

/**
 * A date or timestamp value with the number of fractional digits it was given with.
 */
public class DateTimeValue extends OffsetTimestamp
{
   private final int scale;

   public DateTimeValue(long seconds, int nanos, int offsetSeconds, int scale)
   {
      super(seconds, nanos, offsetSeconds);
      this.scale = scale;
   }

   public int getScale()
   {
      return scale;
   }

   /** The zone offset in milliseconds. */
   public int getZoneOffset()
   {
      return getOffsetSeconds() * 1000;
   }

   /** ISO 8601 text in the value's own offset, e.g. 2024-01-31T10:15:30.5Z. */
   @Override
   public String toString()
   {
      return Instant.ofEpochSecond(getSeconds(), getNanos()).atOffset(ZoneOffset.ofTotalSeconds(getOffsetSeconds())).toString();
   }
}
