package dratalix.autorestphoenix.api.type;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Base64 text of binary values and credentials, and the random characters of generated names.
 */
public final class Base64Encoder
{
   private static final SecureRandom RANDOM = new SecureRandom();

   private Base64Encoder()
   {
   }

   public static String encode(byte[] data)
   {
      return Base64.getEncoder().encodeToString(data);
   }

   /** The UTF-8 bytes of the text, as Base64 characters. */
   public static char[] encode(String text)
   {
      return encode(text.getBytes(StandardCharsets.UTF_8)).toCharArray();
   }

   /**
    * Encodes length bytes of src from srcOffset into dst at dstOffset and returns dst; a null dst
    * gets a new array of exactly the encoded size.
    */
   public static char[] encode(byte[] src, int srcOffset, char[] dst, int dstOffset, int length)
   {
      byte[] part = new byte[length];
      System.arraycopy(src, srcOffset, part, 0, length);
      String text = encode(part);
      if (dst == null)
         return text.toCharArray();
      text.getChars(0, text.length(), dst, dstOffset);
      return dst;
   }

   /** Decodes Base64 text; white space is ignored. */
   public static byte[] decode(CharSequence text)
   {
      return Base64.getMimeDecoder().decode(text.toString());
   }

   /** A random int from min to max, both included. */
   public static int randomInt(int min, int max)
   {
      return min + RANDOM.nextInt(max - min + 1);
   }

   /** Fills chars[from..to) with random digits and lower-case letters and returns chars. */
   public static char[] randomChars(char[] chars, int from, int to)
   {
      for (int i = from; i < to; i++) {
         int c = randomInt(0, 35);
         chars[i] = (char) ((c < 10 ? '0' : 'a' - 10) + c);
      }
      return chars;
   }
}
