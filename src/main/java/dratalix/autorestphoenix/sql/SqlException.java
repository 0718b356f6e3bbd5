package dratalix.autorestphoenix.sql;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * The engine's error: a message, a SQL state and a code, raised by the adapter and the engine and
 * turned into a java.sql.SQLException at the JDBC border.
 */
public class SqlException extends PhoenixException
{
   private static final long serialVersionUID = 1L;

   /** The shared empty array handed out when no warning is pending. */
   public static final SqlException[] EMPTY = new SqlException[0];

   public SqlException(Throwable cause, String message, String sqlState, int code)
   {
      super(cause, message, sqlState, code);
   }

   /** Only the SQL state is known; the message comes from the cause. */
   public SqlException(Throwable cause, String sqlState, int code)
   {
      super(cause, null, sqlState, code);
   }

   @Override
   public String getMessage()
   {
      return message != null ? message : super.getMessage();
   }
}
