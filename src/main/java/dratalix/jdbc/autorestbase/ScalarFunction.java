package dratalix.jdbc.autorestbase;

import java.util.Locale;

/**
 * The {fn name(arguments)} escape. Its id is the position of the name in the JDBC scalar function
 * list below (the dialects turn 16 to 18, the current date and time, into SQL keywords).
 */
public class ScalarFunction
{
   private static final String[] NAMES = {"ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS", "COT", "DEGREES", "EXP", "FLOOR",
      "LOG", "LOG10", "MOD", "PI", "POWER", "CURDATE", "CURTIME", "NOW", "ROUND", "SIGN", "SIN", "SQRT", "TAN", "TRUNCATE", "ASCII",
      "CHAR", "CONCAT", "DIFFERENCE", "INSERT", "LCASE", "LEFT", "LENGTH", "LOCATE", "LTRIM", "REPEAT", "REPLACE", "RIGHT", "RTRIM",
      "SOUNDEX", "SPACE", "SUBSTRING", "UCASE", "DAYNAME", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "HOUR", "MINUTE", "MONTH",
      "MONTHNAME", "QUARTER", "SECOND", "WEEK", "YEAR", "DATABASE", "IFNULL", "USER"};

   private final String name;
   private final String arguments;

   public ScalarFunction(String name, String arguments)
   {
      this.name = name;
      this.arguments = arguments;
   }

   /** The id of the function, -1 for a name outside the JDBC list. */
   public int getFunctionId()
   {
      String n = name.toUpperCase(Locale.ROOT);
      if (n.equals("CURRENT_DATE"))
         n = "CURDATE";
      else if (n.equals("CURRENT_TIME"))
         n = "CURTIME";
      else if (n.equals("CURRENT_TIMESTAMP"))
         n = "NOW";
      for (int i = 0; i < NAMES.length; i++)
         if (NAMES[i].equals(n))
            return i;
      return -1;
   }

   /** The function written as a plain SQL call. */
   public String toSql()
   {
      return name + "(" + arguments + ")";
   }
}
