/*
 * Wraps the EngineCalls backing that open chooses by mode and runs every call while holding that
 * engine's lock object. Calls on one engine therefore never interleave. Whether separate engines
 * block each other depends only on whether they share a lock.
 */
package dratalix.autorestphoenix.api.core;

import java.util.List;

import dratalix.autorestphoenix.sql.EngineCalls;
import dratalix.autorestphoenix.sql.EngineException;
import dratalix.autorestphoenix.sql.SqlConnection;
import dratalix.autorestphoenix.sql.persist.PersistSettings;
import dratalix.autorestphoenix.sql.server.RemoteEngine;
import dratalix.jdbc.autorestbase.StatementResult;
import dratalix.jdbc.autorestbase.TableDescriptor;

/**
 * A JDBC connection's SQL engine. Mode 0 (direct) runs it inside the connection, mode 2
 * (directserial) too but one statement at a time across the JVM, and modes 1 (server) and 3
 * (broker) reach an engine server (dratalix.phoenix.sql.Server or BrokerServer) at host:port.
 */
public class SqlEngine
{
   /**
    * Static, so every engine opened in mode 2 synchronizes on this same monitor and waits on all
    * the others.
    */
   private static final Object SERIAL = new Object();

   private final EngineCalls calls;
   /**
    * Either SERIAL or a fresh object owned by this engine alone; set once in the constructor.
    */
   private final Object lock;

   private SqlEngine(EngineCalls calls, Object lock)
   {
      this.calls = calls;
      this.lock = lock;
   }

   public static SqlEngine open(PersistSettings settings, String dir, int stmtCallLimit, int behavior, int mode, String host, int port, boolean readOnly)
         throws EngineException
   {
      // Any mode other than 1, 2 or 3, including 0 and negative values, falls to the default
      // in-process engine.
      switch (mode)
      {
         case 1:
         case 3:
            // A fresh lock per engine serializes calls on this connection only, so remote engines
            // run in parallel with each other.
            return new SqlEngine(RemoteEngine.connect(host, port, settings, dir, stmtCallLimit, behavior, readOnly), new Object());
         case 2:
            return new SqlEngine(new SqlConnection(settings, dir, stmtCallLimit, behavior, readOnly), SERIAL);
         default:
            return new SqlEngine(new SqlConnection(settings, dir, stmtCallLimit, behavior, readOnly), new Object());
      }
   }

   /** Runs one statement; maxRows 0 means all rows. */
   public StatementResult execute(String sql, Object[] params, int maxRows, int fetchSize) throws EngineException
   {
      // The lock is held for the whole statement, so a long query also blocks commit, rollback,
      // getErrors and close on the same engine until it returns.
      synchronized (lock)
      {
         return calls.execute(sql, params, maxRows, fetchSize);
      }
   }

   public List<TableDescriptor> getTables() throws EngineException
   {
      synchronized (lock)
      {
         return calls.getTables();
      }
   }

   public String getUserName() throws EngineException
   {
      synchronized (lock)
      {
         return calls.getUserName();
      }
   }

   public void setAutoCommit(boolean autoCommit) throws EngineException
   {
      synchronized (lock)
      {
         calls.setAutoCommit(autoCommit);
      }
   }

   public void commit() throws EngineException
   {
      synchronized (lock)
      {
         calls.commit();
      }
   }

   public void rollback() throws EngineException
   {
      synchronized (lock)
      {
         calls.rollback();
      }
   }

   public void setTransactional(boolean transactional) throws EngineException
   {
      synchronized (lock)
      {
         calls.setTransactional(transactional);
      }
   }

   /** The warnings gathered since the last call. */
   public EngineException[] getErrors()
   {
      synchronized (lock)
      {
         return calls.getErrors();
      }
   }

   public void close()
   {
      synchronized (lock)
      {
         // Taking the lock here makes close wait for any running call to finish rather than
         // closing the backing underneath it.
         calls.close();
      }
   }
}
