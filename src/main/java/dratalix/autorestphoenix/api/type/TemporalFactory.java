package dratalix.autorestphoenix.api.type;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Makes the values the converters return: boxed numbers (small ones shared), binaries, GUIDs,
 * dates, timestamps and times.
 */
public final class TemporalFactory
{
   public static final Integer ZERO_INTEGER = Integer.valueOf(0);
   public static final Long ZERO_LONG = Long.valueOf(0L);
   public static final Double ZERO_DOUBLE = Double.valueOf(0.0);

   private TemporalFactory()
   {
   }

   public static Integer toInteger(int value)
   {
      return Integer.valueOf(value);
   }

   /** The caller has checked that the value fits an int. */
   public static Integer longToInteger(long value)
   {
      return Integer.valueOf((int) value);
   }

   public static Long toLong(long value)
   {
      return Long.valueOf(value);
   }

   public static Long intToLong(Integer value)
   {
      return Long.valueOf(value.longValue());
   }

   public static BinaryValue ofBinary(byte[] bytes)
   {
      return new dratalix.autorestphoenix.sql.types.BinaryValue(bytes);
   }

   public static BinaryValue fromBytes(byte[] bytes)
   {
      return ofBinary(bytes);
   }

   /** The 16 bytes of a GUID, most significant first. */
   public static BinaryValue fromUuid(UUID uuid)
   {
      return ofBinary(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
   }

   /** A date or timestamp from milliseconds since 1970 UTC plus extra nanoseconds. */
   public static DateTimeValue fromMillis(long millis, int nanos, int scale)
   {
      long total = Math.floorMod(millis, 1000L) * 1000000L + nanos;
      return new DateTimeValue(Math.floorDiv(millis, 1000L) + total / 1000000000L, (int) (total % 1000000000L), 0, scale);
   }

   /** A timestamp from seconds since 1970 UTC and nanoseconds. */
   public static DateTimeValue create(long seconds, int nanos, int scale)
   {
      return new DateTimeValue(seconds, nanos, 0, scale);
   }

   /** A time of day from seconds since midnight and nanoseconds. */
   public static TimeValue create(int seconds, int nanos, int scale)
   {
      return new TimeValue(seconds, nanos, 0, scale);
   }
}
