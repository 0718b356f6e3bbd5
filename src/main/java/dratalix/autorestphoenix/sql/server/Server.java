/*
 * Runs the engine server: serve starts a daemon thread per accepted client, and session reads
 * request arrays whose first element names the call, answering each with one object. An "open"
 * call creates the SqlConnection that dispatch later serves, and calls before it answer an 08003
 * error. Exceptions go back as cause-free EngineExceptions instead of ending the thread. The
 * session ends after "close", at end of stream or on a stream error, and the engine connection is
 * closed in each case.
 */
package dratalix.autorestphoenix.sql.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.sql.EngineErrorChain;
import dratalix.autorestphoenix.sql.EngineException;
import dratalix.autorestphoenix.sql.SqlConnection;
import dratalix.autorestphoenix.sql.persist.PersistSettings;

/**
 * The SQL engine as a network server, for connections with sqlenginemode=server or broker:
 * {@code java dratalix.phoenix.sql.Server [port [host]]} (default 9001 on localhost). Each client
 * socket holds one engine connection and sends it calls as Java object streams
 * ({@link RemoteEngine}).
 */
public class Server
{
   private static final Logger LOG = Logger.getLogger("datadirect.cloud.sql.server");

   public static void main(String[] args) throws IOException
   {
      // With no arguments the server listens on port 9001 of localhost; a non-numeric port fails
      // here with NumberFormatException.
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 9001;
      String host = args.length > 1 ? args[1] : "localhost";
      serve(new ServerSocket(port, 50, InetAddress.getByName(host)));
   }

   /** Accepts clients until the socket is closed, each on its own thread. */
   public static void serve(ServerSocket listener) throws IOException
   {
      LOG.info("SQL engine server listening on " + listener.getLocalSocketAddress());
      while (!listener.isClosed())
      {
         // Closing the listener from another thread makes accept throw, which ends serve with that
         // IOException.
         Socket client = listener.accept();
         Thread t = new Thread(() -> session(client), "engine-client-" + client.getPort());
         // Daemon threads do not keep the JVM running once the main thread ends.
         t.setDaemon(true);
         t.start();
      }
   }

   private static void session(Socket client)
   {
      SqlConnection engine = null;
      try (Socket s = client)
      {
         ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
         // The header is flushed first because the client's ObjectInputStream constructor blocks
         // until it reads it; the client does the same, so neither side waits on the other.
         out.flush();
         ObjectInputStream in = new ObjectInputStream(s.getInputStream());
         while (true)
         {
            Object[] request = (Object[]) in.readObject();
            Object answer;
            try
            {
               if ("open".equals(request[0]))
               {
                  PersistSettings settings = new PersistSettings((Properties) request[1]);
                  // the adapter registers itself when its driver class loads
                  MetaDatabase.lookupDriverClass(settings.getString("cloudadapter"));
                  // Request elements 2 to 5 are dir, callLimit, behavior and readOnly, in the
                  // order RemoteEngine.connect sends them.
                  engine = new SqlConnection(settings, (String) request[2], (Integer) request[3], (Integer) request[4], (Boolean) request[5]);
                  answer = Boolean.TRUE;
               }
               else if (engine == null)
                  throw new EngineException("No engine connection is open", "08003", 0, null);
               else
                  answer = dispatch(engine, request);
            }
            catch (EngineException e)
            {
               answer = detach(e);
            }
            catch (RuntimeException e)
            {
               // Other runtime failures, such as a bad cast of a malformed request, are wrapped
               // too, so the client still gets an answer.
               answer = detach(EngineException.from(e));
            }
            out.writeObject(answer);
            out.flush();
            // reset drops the table of written objects, so a reused object is sent again in full
            // and the table does not grow across calls.
            out.reset();
            // The answer to close is written before the session returns, and the finally block
            // then closes the engine once more.
            if ("close".equals(request[0]))
               return;
         }
      }
      catch (EOFException e)
      {
         LOG.fine("client left: " + client.getRemoteSocketAddress());
      }
      catch (IOException | ClassNotFoundException e)
      {
         LOG.log(Level.WARNING, "client failed: " + client.getRemoteSocketAddress(), e);
      }
      finally
      {
         if (engine != null)
            engine.close();
      }
   }

   private static Object dispatch(SqlConnection engine, Object[] r) throws EngineException
   {
      switch ((String) r[0])
      {
         case "execute":
            return engine.execute((String) r[1], (Object[]) r[2], (Integer) r[3], (Integer) r[4]);
         case "getTables":
            // The engine's list is copied into an ArrayList, which serializes and which the client
            // casts to List.
            return new java.util.ArrayList<>(engine.getTables());
         case "getUserName":
            return engine.getUserName();
         case "setAutoCommit":
            engine.setAutoCommit((Boolean) r[1]);
            return Boolean.TRUE;
         case "commit":
            engine.commit();
            return Boolean.TRUE;
         case "rollback":
            engine.rollback();
            return Boolean.TRUE;
         case "setTransactional":
            engine.setTransactional((Boolean) r[1]);
            return Boolean.TRUE;
         case "getErrors":
         {
            EngineException[] errors = engine.getErrors();
            for (int i = 0; i < errors.length; i++)
               errors[i] = detach(errors[i]);
            return errors;
         }
         case "close":
            engine.close();
            return Boolean.TRUE;
         default:
            // An unknown name is answered with an HY000 error; the session goes on.
            throw new EngineException("Unknown engine call " + r[0], "HY000", 0, null);
      }
   }

   /** The error without its cause, which may not travel over the stream. */
   private static EngineException detach(EngineException e)
   {
      // A chain is rebuilt with the same per-item results, only its cause is left behind.
      if (e instanceof EngineErrorChain)
      {
         EngineErrorChain c = new EngineErrorChain(e.getMessage(), e.getSqlState(), e.getErrorCode());
         for (int i = 0; i < ((EngineErrorChain) e).size(); i++)
            c.add(((EngineErrorChain) e).getResult(i));
         return c;
      }
      return new EngineException(e.getMessage(), e.getSqlState(), e.getErrorCode(), null);
   }
}
