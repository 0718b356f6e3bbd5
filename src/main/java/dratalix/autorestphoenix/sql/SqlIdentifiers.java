package dratalix.autorestphoenix.sql;

/**
 * Rules for writing identifiers into SQL text.
 */
public final class SqlIdentifiers
{
   private SqlIdentifiers()
   {
   }

   /**
    * A name needs double quotes unless it is a regular identifier (letter first, then letters,
    * digits or '_') that also matches the connection's identifier case (1: upper case).
    */
   public static boolean needsQuotes(String name, ConnectionManager con)
   {
      if (name == null || name.isEmpty() || !Character.isLetter(name.charAt(0)))
         return true;
      for (int i = 1; i < name.length(); i++)
      {
         char ch = name.charAt(i);
         if (!Character.isLetterOrDigit(ch) && ch != '_')
            return true;
      }
      return con != null && con.getIdentifierCase() == 1 && !name.equals(name.toUpperCase());
   }
}
