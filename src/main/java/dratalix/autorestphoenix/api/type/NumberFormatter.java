package dratalix.autorestphoenix.api.type;

/**
 * Number text helpers.
 */
public final class NumberFormatter
{
   private NumberFormatter()
   {
   }

   /** The value in the given radix, left-padded with zeros to width digits. */
   public static String format(int value, int radix, int width)
   {
      StringBuilder text = new StringBuilder(Integer.toString(value, radix));
      while (text.length() < width)
         text.insert(value < 0 ? 1 : 0, '0');
      return text.toString();
   }

   /** The decimal integer in the text, or 0 for null or text that is no integer. */
   public static Integer toInteger(String text)
   {
      try {
         return text == null ? 0 : Integer.valueOf(text.trim());
      }
      catch (NumberFormatException e) {
         return 0;
      }
   }
}
