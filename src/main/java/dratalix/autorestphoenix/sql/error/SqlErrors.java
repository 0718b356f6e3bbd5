package dratalix.autorestphoenix.sql.error;

import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;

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
}
