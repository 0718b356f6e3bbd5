package dratalix.autorestphoenix.api.type;

/**
 * Names characters for parser error messages.
 */
public final class TokenFormatter
{
   private TokenFormatter()
   {
   }

   /** The character in single quotes, or its code when it does not print. */
   public static String describeChar(char c)
   {
      return Character.isISOControl(c) || Character.isWhitespace(c) ? String.format("character 0x%02X", (int) c) : "'" + c + "'";
   }

   /** As describeChar, with -1 named end of file. */
   public static String describeToken(int c)
   {
      return c < 0 ? "end of file" : describeChar((char) c);
   }
}
