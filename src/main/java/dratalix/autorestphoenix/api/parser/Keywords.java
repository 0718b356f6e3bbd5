package dratalix.autorestphoenix.api.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The reserved words of the SQL the engine reads. A table or column name equal to one of them
 * (in any case) would need quoting, so the mapping gives it a suffix instead.
 */
public final class Keywords
{
  private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
      "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BOTH", "BY", "CASE", "CAST", "CHECK",
      "COLUMN", "CONSTRAINT", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE", "CURRENT_TIME",
      "CURRENT_TIMESTAMP", "CURRENT_USER", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE",
      "END", "ESCAPE", "EXCEPT", "EXISTS", "FALSE", "FETCH", "FOR", "FOREIGN", "FROM", "FULL",
      "GRANT", "GROUP", "HAVING", "IN", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN",
      "KEY", "LEADING", "LEFT", "LIKE", "LIMIT", "NATURAL", "NOT", "NULL", "OFFSET", "ON", "OR",
      "ORDER", "OUTER", "PRIMARY", "REFERENCES", "RIGHT", "ROW", "ROWS", "SELECT", "SESSION_USER",
      "SET", "SOME", "TABLE", "THEN", "TO", "TRAILING", "TRUE", "UNION", "UNIQUE", "UNKNOWN",
      "UPDATE", "USER", "USING", "VALUE", "VALUES", "WHEN", "WHERE", "WITH"));

  private Keywords()
  {
  }

  public static boolean isKeyword(String name)
  {
    return name != null && RESERVED.contains(name.toUpperCase(Locale.ROOT));
  }
}
