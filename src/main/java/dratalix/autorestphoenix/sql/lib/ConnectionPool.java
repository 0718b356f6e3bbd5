package dratalix.autorestphoenix.sql.lib;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.autorestphoenix.sql.SqlAccessException;

/**
 * At most poolSize connections to the file database, handed out one caller at a time.
 */
public class ConnectionPool
{
  private final ConnectionConfig config;
  private final String[] sql;
  private final Logger logger;
  private final ArrayDeque<ContainerType> idle = new ArrayDeque<ContainerType>();
  private int open;

  public ConnectionPool(ConnectionConfig config, String[] sql, Logger logger)
  {
    this.config = config;
    this.sql = sql;
    this.logger = logger;
  }

  /** An idle connection, a new one while the pool is not full, else waits for a release. */
  public synchronized ContainerType acquire()
  {
    while (true)
    {
      ContainerType c = this.idle.poll();
      if (c != null)
      {
        if (!c.isOpen())
          c.reconnect();
        return c;
      }
      if (this.open < this.config.getPoolSize())
      {
        c = new ContainerType(this.config, this.sql);
        this.open++;
        if (this.logger != null && this.logger.isLoggable(Level.FINER))
          this.logger.finer("file database connection " + this.open + " opened");
        return c;
      }
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        throw new SqlAccessException("Interrupted while waiting for a connection", e);
      }
    }
  }

  public synchronized void release(ContainerType container)
  {
    if (container == null)
      return;
    this.idle.push(container);
    notifyAll();
  }

  public int getMaxRetries()
  {
    return this.config.getMaxRetries();
  }

  public static void closeResultSet(ResultSet results)
  {
    if (results == null)
      return;
    try
    {
      results.close();
    }
    catch (SQLException e)
    {
      // the result set is dropped either way
    }
  }
}
