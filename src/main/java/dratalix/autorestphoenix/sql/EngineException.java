package dratalix.autorestphoenix.sql;

/**
 * Error raised by the SQL engine to its JDBC caller, with the SQL state and vendor code that the
 * connection copies into its SQLException.
 */
public class EngineException extends Exception
{
   private static final long serialVersionUID = 1L;

   private final String sqlState;
   private final int errorCode;

   public EngineException(String message, String sqlState, int errorCode, Throwable cause)
   {
      super(message, cause);
      this.sqlState = sqlState;
      this.errorCode = errorCode;
   }

   /** Carries an adapter or engine error over unchanged. */
   public static EngineException from(Throwable t)
   {
      if (t instanceof EngineException)
         return (EngineException) t;
      if (t instanceof SqlException)
         return new EngineException(t.getMessage(), ((SqlException) t).getSqlState(), ((SqlException) t).getErrorCode(), t);
      if (t instanceof dratalix.autorestphoenix.api.PhoenixException)
      {
         dratalix.autorestphoenix.api.PhoenixException p = (dratalix.autorestphoenix.api.PhoenixException) t;
         return new EngineException(String.valueOf(p.getMessage()), p.getSqlState() == null ? "HY000" : p.getSqlState(), p.getErrorCode(), t);
      }
      return new EngineException(String.valueOf(t.getMessage() == null ? t : t.getMessage()), "HY000", 0, t);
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
