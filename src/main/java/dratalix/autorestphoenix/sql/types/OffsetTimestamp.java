package dratalix.autorestphoenix.sql.types;

/**
 * A point in time: seconds since 1970-01-01 UTC, nanoseconds (0..999999999) and the offset of its
 * time zone in seconds.
 */
public class OffsetTimestamp
{
   private final long seconds;
   private final int nanos;
   private final int offsetSeconds;

   public OffsetTimestamp(long seconds, int nanos, int offsetSeconds)
   {
      this.seconds = seconds;
      this.nanos = nanos;
      this.offsetSeconds = offsetSeconds;
   }

   public OffsetTimestamp(long seconds, int nanos)
   {
      this(seconds, nanos, 0);
   }

   public long getSeconds()
   {
      return seconds;
   }

   public int getNanos()
   {
      return nanos;
   }

   public int getOffsetSeconds()
   {
      return offsetSeconds;
   }
}
