/*
 * Encodes bytes as standard Base64 with padding and no line breaks, returned as characters.
 */
package dratalix.autorestutil;

import java.util.Base64;

/**
 * Base64 for HTTP authentication headers.
 */
public final class Base64Codec
{
   private Base64Codec()
   {
   }

   public static char[] encode(byte[] bytes)
   {
      return Base64.getEncoder().encodeToString(bytes).toCharArray();
   }
}
