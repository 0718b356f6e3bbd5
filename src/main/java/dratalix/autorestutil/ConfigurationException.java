package dratalix.autorestutil;

/**
 * A configuration problem: a resource that cannot be loaded, a proxy that refuses the tunnel.
 * Carries the message number that tells which.
 */
public class ConfigurationException extends Exception
{
   private static final long serialVersionUID = 1L;

   private final int errorCode;

   public ConfigurationException(int errorCode, String message)
   {
      super(message);
      this.errorCode = errorCode;
   }

   public ConfigurationException(Throwable cause, int errorCode, String message)
   {
      super(message, cause);
      this.errorCode = errorCode;
   }

   public int getErrorCode()
   {
      return errorCode;
   }
}
