package dratalix.autorestphoenix.api.type;

/**
 * Options of a registered character type: the most bytes one character takes when encoded.
 */
public class CharTypeOptions
{
   private static final CharTypeOptions DEFAULT = new CharTypeOptions(4);

   private final int maxBytesPerChar;

   public CharTypeOptions(int maxBytesPerChar)
   {
      this.maxBytesPerChar = maxBytesPerChar;
   }

   /** UTF-8: up to 4 bytes a character. */
   public static CharTypeOptions getDefault()
   {
      return DEFAULT;
   }

   public int getMaxBytesPerChar()
   {
      return maxBytesPerChar;
   }
}
