package dratalix.autorestphoenix.sql;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The engine's shared timer: runs background jobs (such as the log drainer) on daemon threads so
 * they never keep the JVM alive.
 */
public final class PooledConnection
{
   private static final PooledConnection INSTANCE = new PooledConnection();

   private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, r -> {
      Thread t = new Thread(r, "engine-timer");
      t.setDaemon(true);
      return t;
   });

   public static PooledConnection getInstance()
   {
      return INSTANCE;
   }

   /**
    * Runs the job after delayMs, then every periodMs when repeat is set (once otherwise).
    */
   public ScheduledFuture<?> schedule(long delayMs, long periodMs, Runnable job, boolean repeat)
   {
      if (repeat && periodMs > 0)
         return timer.scheduleWithFixedDelay(job, delayMs, periodMs, TimeUnit.MILLISECONDS);
      return timer.schedule(job, delayMs, TimeUnit.MILLISECONDS);
   }
}
