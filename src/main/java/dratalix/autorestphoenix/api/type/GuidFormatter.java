/*
 * Formats GUIDs as 8-4-4-4-12 hex text, either from a UUID or from raw bytes through the
 * upper-case hex encoder, and tests whether text has exactly that form.
 */
package dratalix.autorestphoenix.api.type;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The text form of GUIDs: 8-4-4-4-12 hex digits.
 */
public final class GuidFormatter
{
   private static final Pattern GUID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

   private GuidFormatter()
   {
   }

   public static String format(UUID uuid)
   {
      return uuid.toString();
   }

   /** Formats the first 16 bytes, most significant first. */
   public static String format(byte[] bytes)
   {
      // Lower-casing matches UUID.toString; bytes beyond 16 are ignored, and fewer than 16 leave
      // too few digits for the substrings.
      String hex = BinaryCodec.encodeHex(TemporalFactory.ofBinary(bytes)).toLowerCase();
      return hex.substring(0, 8) + '-' + hex.substring(8, 12) + '-' + hex.substring(12, 16) + '-'
            + hex.substring(16, 20) + '-' + hex.substring(20, 32);
   }

   public static boolean isGuid(CharSequence text)
   {
      // Null gives false; matches() requires the whole text to fit, so surrounding braces or
      // blanks are rejected.
      return text != null && GUID.matcher(text).matches();
   }
}
