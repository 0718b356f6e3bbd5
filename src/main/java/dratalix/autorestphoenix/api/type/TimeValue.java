package dratalix.autorestphoenix.api.type;

import java.time.LocalTime;
import java.time.ZoneOffset;

import dratalix.autorestphoenix.sql.types.IntervalValue;

/**
 * A time of day value with the number of fractional digits it was given with.
 */
public class TimeValue extends IntervalValue
{
   private final int scale;

   public TimeValue(int seconds, int nanos, int offset, int scale)
   {
      super(seconds, nanos, offset);
      this.scale = scale;
   }

   public int getScale()
   {
      return scale;
   }

   /** The zone offset in milliseconds. */
   public int getZoneOffset()
   {
      return getOffset() * 1000;
   }

   /** ISO 8601 time text, with the offset when there is one, e.g. 10:15:30.250. */
   @Override
   public String toString()
   {
      LocalTime time = LocalTime.ofNanoOfDay(Math.floorMod(getSeconds() * 1000000000L + getNanos(), 86400000000000L));
      return getOffset() == 0 ? time.toString() : time.atOffset(ZoneOffset.ofTotalSeconds(getOffset())).toString();
   }
}
