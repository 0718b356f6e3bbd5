package dratalix.autorestphoenix.sql.result;

import java.io.Serializable;

/**
 * The error of one item of a statement's result (one row of a batch), kept as plain values so it
 * can travel to a client of the engine server.
 */
public class ResultError implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String message;
   private final String sqlState;
   private final int errorCode;

   public ResultError(String message, String sqlState, int errorCode)
   {
      this.message = message;
      this.sqlState = sqlState;
      this.errorCode = errorCode;
   }

   public String getMessage()
   {
      return message;
   }

   public String getSqlState()
   {
      return sqlState;
   }

   public int getErrorCode()
   {
      return errorCode;
   }
}
