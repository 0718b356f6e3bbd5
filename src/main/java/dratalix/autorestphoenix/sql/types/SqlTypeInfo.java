/*
 * Sorts one JDBC type code into binary, temporal, character and large-object groups; forCode wraps
 * the code, and each test compares it against a fixed set, so a code may fall in none.
 */
package dratalix.autorestphoenix.sql.types;

import java.sql.Types;

/**
 * The kind of a JDBC type code (java.sql.Types; 94 and 95 are the time and timestamp with a
 * zone, -11 the GUID).
 */
public final class SqlTypeInfo
{
   private final int code;

   private SqlTypeInfo(int code)
   {
      this.code = code;
   }

   public static SqlTypeInfo forCode(int code)
   {
      return new SqlTypeInfo(code);
   }

   public boolean isBinary()
   {
      return code == Types.BINARY || code == Types.VARBINARY || code == Types.LONGVARBINARY || code == -11;
   }

   public boolean isTemporal()
   {
      // Both the codes 94 and 95 and the java.sql.Types zone codes count as temporal.
      return code == Types.DATE || code == Types.TIME || code == Types.TIMESTAMP || code == 94 || code == 95
            || code == Types.TIME_WITH_TIMEZONE || code == Types.TIMESTAMP_WITH_TIMEZONE;
   }

   public boolean isCharacter()
   {
      return code == Types.CHAR || code == Types.VARCHAR || code == Types.LONGVARCHAR || code == Types.NCHAR
            || code == Types.NVARCHAR || code == Types.LONGNVARCHAR;
   }

   public boolean isLargeObject()
   {
      return code == Types.BLOB || code == Types.CLOB || code == Types.NCLOB;
   }
}
