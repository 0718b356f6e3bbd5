package dratalix.jdbc.autorestbase;

/**
 * Text that an escape passes through as written, such as the body of {oj ...}.
 */
public class RawSql
{
   private final String text;

   public RawSql(String text)
   {
      this.text = text;
   }

   public String getText()
   {
      return text;
   }
}
