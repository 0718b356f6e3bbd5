package dratalix.autorestphoenix.api.type;

/**
 * Text forms of binary values: Base64 for the string value, hexadecimal for literals and traces.
 */
public final class BinaryCodec
{
   private static final char[] HEX = "0123456789ABCDEF".toCharArray();

   private BinaryCodec()
   {
   }

   /** The string form of a binary value: Base64, which BinaryConverter reads back. */
   public static String encode(byte[] data)
   {
      return Base64Encoder.encode(data);
   }

   public static String encodeHex(BinaryValue value)
   {
      byte[] data = value.getBytes();
      char[] out = new char[data.length * 2];
      for (int i = 0; i < data.length; i++) {
         out[2 * i] = HEX[(data[i] >> 4) & 15];
         out[2 * i + 1] = HEX[data[i] & 15];
      }
      return new String(out);
   }

   /** Decodes hexadecimal text of even length; throws IllegalArgumentException otherwise. */
   public static byte[] decodeHex(CharSequence text)
   {
      if (text.length() % 2 != 0)
         throw new IllegalArgumentException("odd number of hex digits");
      byte[] out = new byte[text.length() / 2];
      for (int i = 0; i < out.length; i++) {
         int hi = hexDigit(text.charAt(2 * i));
         int lo = hexDigit(text.charAt(2 * i + 1));
         if (hi < 0 || lo < 0)
            throw new IllegalArgumentException("not a hex digit in " + text);
         out[i] = (byte) (hi * 16 + lo);
      }
      return out;
   }

   /** The value of one hex digit, or -1 if c is none. */
   public static int hexDigit(int c)
   {
      return Character.digit(c, 16);
   }
}
