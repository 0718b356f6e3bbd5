package dratalix.autorestphoenix.sql.error;

import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.sql.EngineException;

/**
 * The engine's error builders.
 */
public final class SqlErrors
{
   private SqlErrors()
   {
   }

   /** The error for an operation the engine or the adapter does not carry out, under its code. */
   public static PhoenixException unsupported(int code)
   {
      return PhoenixErrors.createError(code);
   }

   /** The engine's answer to SQL it does not carry out (error 9074, SQLSTATE 0A000). */
   public static EngineException notSupported(String what)
   {
      return new EngineException(what + " is not supported", "0A000", PhoenixErrors.NOT_SUPPORTED, null);
   }

   /** A name that does not resolve: 42S02 (error 9910) for a table, 42S22 (error 421) for a column. */
   public static EngineException notFound(boolean table, String name)
   {
      return new EngineException((table ? "No such table: " : "No such column: ") + name, table ? "42S02" : "42S22", table ? 9910 : 421, null);
   }
}
