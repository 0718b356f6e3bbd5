package dratalix.autorestphoenix.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;

/**
 * The engine's state for one JDBC connection: the adapter sessions, the SQL text being run and the
 * warnings the adapter reports. While a statement runs it is the current context of its thread.
 */
public class ConnectionContext
{
   private static final ThreadLocal<ConnectionContext> CURRENT = new ThreadLocal<>();

   /** The adapter sessions of this connection, one per table group of the schema map. */
   public final List<AbstractDriverConnection> connections = new ArrayList<>();

   private final AsyncLogBuilder logBuilder;
   private final List<PhoenixException> warnings = new ArrayList<>();
   private String sqlText;

   public ConnectionContext(String name)
   {
      logBuilder = new AsyncLogBuilder(Logger.getLogger("datadirect.cloud.sql." + name));
   }

   /** The context of the statement running on this thread, or null outside one. */
   public static ConnectionContext current()
   {
      return CURRENT.get();
   }

   /** Makes this the current context for the given SQL and returns the one it replaces. */
   public ConnectionContext enter(String sql)
   {
      ConnectionContext previous = CURRENT.get();
      sqlText = sql;
      CURRENT.set(this);
      return previous;
   }

   public void leave(ConnectionContext previous)
   {
      if (previous == null)
         CURRENT.remove();
      else
         CURRENT.set(previous);
   }

   /**
    * The static helpers that call this build names from the second value, so it must be given.
    */
   public static void validateArgs(String first, String second)
   {
      if (second == null)
         throw new IllegalArgumentException("missing value after " + first);
   }

   public String getSqlText()
   {
      return sqlText;
   }

   public AsyncLogBuilder getLogBuilder()
   {
      return logBuilder;
   }

   /** Keeps a warning of the adapter until the connection collects it. */
   public synchronized void record(PhoenixException warning)
   {
      warnings.add(warning);
   }

   public synchronized PhoenixException[] drainWarnings()
   {
      PhoenixException[] result = warnings.toArray(new PhoenixException[0]);
      warnings.clear();
      return result;
   }
}
