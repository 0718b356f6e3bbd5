package dratalix.jdbc.autorestbase;

/**
 * The {d '...'}, {t '...'} and {ts '...'} escapes. The type codes are those of the dialects:
 * TIME 8193, DATE 8194, TIMESTAMP 8195.
 */
public class DateTimeLiteral
{
   public static final int TIME = 8193;
   public static final int DATE = 8194;
   public static final int TIMESTAMP = 8195;

   private final int type;
   private final String text;

   public DateTimeLiteral(int type, String text)
   {
      this.type = type;
      this.text = text;
   }

   public int getType()
   {
      return type;
   }

   public String getTimeString()
   {
      return text;
   }

   public String getDateString()
   {
      return text;
   }

   public String getTimestampString()
   {
      return text;
   }
}
