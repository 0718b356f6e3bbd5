package dratalix.jdbc.autorestbase;

/**
 * The {native ...} escape: a statement in the service's own language.
 */
public class NativeDdl
{
   private final String text;

   public NativeDdl(String text)
   {
      this.text = text;
   }

   public String getText()
   {
      return text;
   }
}
