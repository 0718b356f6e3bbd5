package dratalix.autorestphoenix.api.type;

/**
 * Milliseconds of the temporal values.
 */
public final class ValueConverter
{
   private ValueConverter()
   {
   }

   /** Milliseconds since 1970 UTC. */
   public static long toMillis(DateTimeValue value)
   {
      return value.getSeconds() * 1000L + value.getNanos() / 1000000;
   }

   /** Milliseconds since midnight. */
   public static long toMillis(TimeValue value)
   {
      return value.getSeconds() * 1000L + value.getNanos() / 1000000;
   }
}
