package dratalix.autorestphoenix.sql;

/**
 * Unchecked failure to reach the storage behind the engine (a pooled JDBC connection of the file
 * store), thrown from methods that declare no exception.
 */
public class SqlAccessException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public SqlAccessException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
