package dratalix.autorestphoenix.sql.types;

/**
 * A time of day: seconds since midnight, nanoseconds and the offset of its time zone in seconds.
 */
public class IntervalValue
{
   private final int seconds;
   private final int nanos;
   private final int offset;

   public IntervalValue(int seconds, int nanos, int offset)
   {
      this.seconds = seconds;
      this.nanos = nanos;
      this.offset = offset;
   }

   public IntervalValue(int seconds, int nanos)
   {
      this(seconds, nanos, 0);
   }

   public int getSeconds()
   {
      return seconds;
   }

   public int getNanos()
   {
      return nanos;
   }

   public int getOffset()
   {
      return offset;
   }
}
