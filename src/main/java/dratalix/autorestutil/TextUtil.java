package dratalix.autorestutil;

/**
 * Text tests and the boolean reading of flag values ("true", "yes", "on", "1" and their
 * opposites, in any case).
 */
public final class TextUtil
{
   /** The UTF-8 byte order mark. */
   public static final byte[] UTF8_BYTES = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

   private static final String[] TRUE_WORDS = { "true", "t", "yes", "y", "on", "1" };

   private static final String[] FALSE_WORDS = { "false", "f", "no", "n", "off", "0" };

   private TextUtil()
   {
   }

   public static boolean isEmpty(String s)
   {
      return s == null || s.isEmpty();
   }

   /** True when s holds a character other than white space. */
   public static boolean hasText(String s)
   {
      return s != null && !s.trim().isEmpty();
   }

   /** The text of s, or "" for null. */
   public static String nonNull(CharSequence s)
   {
      return s == null ? "" : s.toString();
   }

   public static boolean isTrue(CharSequence s)
   {
      return matches(s, TRUE_WORDS);
   }

   public static boolean isFalse(CharSequence s)
   {
      return matches(s, FALSE_WORDS);
   }

   private static boolean matches(CharSequence s, String[] words)
   {
      if (s == null) return false;
      String t = s.toString().trim();
      for (String w : words) {
         if (w.equalsIgnoreCase(t)) return true;
      }
      return false;
   }
}
