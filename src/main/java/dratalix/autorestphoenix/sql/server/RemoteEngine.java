package dratalix.autorestphoenix.sql.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

import dratalix.autorestphoenix.sql.EngineCalls;
import dratalix.autorestphoenix.sql.EngineException;
import dratalix.autorestphoenix.sql.persist.PersistSettings;
import dratalix.jdbc.autorestbase.StatementResult;
import dratalix.jdbc.autorestbase.TableDescriptor;

/**
 * An engine connection held by an engine server ({@link Server}). Each call goes over the socket
 * as a Java object stream: the name of the call and its arguments; the answer is the result or
 * the EngineException the server's engine raised.
 */
public class RemoteEngine implements EngineCalls
{
   private final Socket socket;
   private final ObjectOutputStream out;
   private final ObjectInputStream in;

   private RemoteEngine(Socket socket) throws IOException
   {
      this.socket = socket;
      out = new ObjectOutputStream(socket.getOutputStream());
      out.flush();
      in = new ObjectInputStream(socket.getInputStream());
   }

   /** Connects to the server and opens an engine connection there with these settings. */
   public static RemoteEngine connect(String host, int port, PersistSettings settings, String dir, int callLimit, int behavior, boolean readOnly)
         throws EngineException
   {
      RemoteEngine e;
      try
      {
         e = new RemoteEngine(new Socket(host, port));
      }
      catch (IOException ex)
      {
         throw new EngineException("Cannot reach the SQL engine server at " + host + ":" + port + ": " + ex.getMessage(), "08001", 0, ex);
      }
      e.call("open", settings.getProperties(), dir, callLimit, behavior, readOnly);
      return e;
   }

   private synchronized Object call(String op, Object... args) throws EngineException
   {
      Object[] request = new Object[args.length + 1];
      request[0] = op;
      System.arraycopy(args, 0, request, 1, args.length);
      Object answer;
      try
      {
         out.writeObject(request);
         out.flush();
         out.reset();
         answer = in.readObject();
      }
      catch (IOException | ClassNotFoundException ex)
      {
         throw new EngineException("Lost the SQL engine server: " + ex.getMessage(), "08S01", 0, ex);
      }
      if (answer instanceof EngineException)
         throw (EngineException) answer;
      return answer;
   }

   @Override
   public StatementResult execute(String sql, Object[] params, int maxRows, int fetchSize) throws EngineException
   {
      return (StatementResult) call("execute", sql, params, maxRows, fetchSize);
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<TableDescriptor> getTables() throws EngineException
   {
      return (List<TableDescriptor>) call("getTables");
   }

   @Override
   public String getUserName() throws EngineException
   {
      return (String) call("getUserName");
   }

   @Override
   public void setAutoCommit(boolean autoCommit) throws EngineException
   {
      call("setAutoCommit", autoCommit);
   }

   @Override
   public void commit() throws EngineException
   {
      call("commit");
   }

   @Override
   public void rollback() throws EngineException
   {
      call("rollback");
   }

   @Override
   public void setTransactional(boolean transactional) throws EngineException
   {
      call("setTransactional", transactional);
   }

   /** The server's warnings; when the server cannot be reached, that failure. */
   @Override
   public EngineException[] getErrors()
   {
      try
      {
         return (EngineException[]) call("getErrors");
      }
      catch (EngineException e)
      {
         return new EngineException[]{e};
      }
   }

   @Override
   public void close()
   {
      try
      {
         call("close");
      }
      catch (EngineException e)
      {
         // the server side is gone already; the socket is closed below either way
      }
      try
      {
         socket.close();
      }
      catch (IOException e)
      {
         // nothing left to release
      }
   }
}
