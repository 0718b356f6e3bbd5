package dratalix.jdbc.autorestbase;

import java.sql.SQLWarning;

/**
 * Collects the warnings of a connection (engine warnings, adapter notices) until the application
 * reads or clears them.
 */
public class ErrorCollector
{
   private final ErrorFactory factory;
   private SQLWarning first;

   public ErrorCollector(ErrorFactory factory)
   {
      this.factory = factory;
   }

   public synchronized void addError(int code, String[] args, String sqlState, int vendorCode)
   {
      add(factory.createWarning(code, args, sqlState, vendorCode));
   }

   public synchronized void add(SQLWarning w)
   {
      if (first == null)
         first = w;
      else
         first.setNextWarning(w);
   }

   public synchronized SQLWarning getWarnings()
   {
      return first;
   }

   public synchronized void clear()
   {
      first = null;
   }
}
