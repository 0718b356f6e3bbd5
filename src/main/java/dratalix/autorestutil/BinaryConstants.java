/*
 * Zero-length arrays callers can share, since an empty array holds nothing to change.
 */
package dratalix.autorestutil;

/**
 * Shared empty arrays.
 */
public final class BinaryConstants
{
   public static final byte[] EMPTY_BYTES = new byte[0];

   public static final char[] EMPTY_CHARS = new char[0];

   private BinaryConstants()
   {
   }
}
