package dratalix.jdbc.autorestbase;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.MissingResourceException;

import dratalix.autorestphoenix.jdbc.BaseMessageCatalog;

/**
 * Builds the SQLExceptions and SQLWarnings of a connection, with the message text of the driver's
 * message catalog.
 */
public class ErrorFactory
{
   private final BaseMessageCatalog messages;

   /** @param messages the driver's catalog, or null when it has none */
   public ErrorFactory(BaseMessageCatalog messages)
   {
      this.messages = messages;
   }

   /** The catalog's text for a code; without one, the code and the arguments. */
   public String getMessage(int code, String[] args)
   {
      if (messages != null)
      {
         try
         {
            return messages.getMessage(code, args);
         }
         catch (MissingResourceException e)
         {
            // fall through to the bare code
         }
      }
      StringBuilder sb = new StringBuilder("[").append(code).append(']');
      if (args != null)
         for (String a : args)
            sb.append(' ').append(a);
      return sb.toString();
   }

   public SQLException create(int code, String sqlState)
   {
      return create(code, null, sqlState, code, null);
   }

   public SQLException create(int code, String[] args, String sqlState)
   {
      return create(code, args, sqlState, code, null);
   }

   public SQLException create(int code, String[] args, String sqlState, int vendorCode, Throwable cause)
   {
      return new SQLException(getMessage(code, args), sqlState, vendorCode, cause);
   }

   /** A general error (HY000) under the code. */
   public SQLException createException(int code)
   {
      return create(code, "HY000");
   }

   public SQLWarning createWarning(int code, String[] args, String sqlState, int vendorCode)
   {
      return new SQLWarning(getMessage(code, args), sqlState, vendorCode);
   }

   /** The answer to a JDBC call that this driver does not carry out. */
   public static SQLFeatureNotSupportedException notSupported()
   {
      StackTraceElement[] st = new Throwable().getStackTrace();
      return new SQLFeatureNotSupportedException((st.length > 1 ? st[1].getMethodName() : "this call") + " is not supported", "HYC00");
   }
}
