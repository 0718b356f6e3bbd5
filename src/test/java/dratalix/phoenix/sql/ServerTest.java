/*
 * Starts Server's main in a child JVM on a free port with the test's class path and waits for its
 * output to report listening. It then connects with sqlenginemode=server on that port and runs a
 * query in that engine. Once the process is stopped, the same statement fails with SQLState 08S01.
 * A broker-mode connect to a port with nothing on it fails with 08001.
 */
package dratalix.phoenix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/**
 * sqlenginemode=server: the SQL engine runs in a process started by Server's main, and the
 * connection's statements go to it over its port.
 */
class ServerTest
{
   @TempDir
   Path maps;

   /**
    * Binding port 0 lets the system choose a free port. The socket is closed before returning, so
    * the child process can bind that port.
    */
   private static int freePort() throws Exception
   {
      try (ServerSocket s = new ServerSocket(0))
      {
         return s.getLocalPort();
      }
   }

   @Test
   void selectRunsInTheEngineServer() throws Exception
   {
      int port = freePort();
      // redirectErrorStream merges the error output into standard output, so startup errors appear
      // in the stream read below.
      Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Server.class.getName(),
            Integer.toString(port), "127.0.0.1").redirectErrorStream(true).start();
      try
      {
         BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
         String line;
         // Reads lines until one contains listening. A null line means the process ended first,
         // which the assertion then reports.
         do
            line = out.readLine();
         while (line != null && !line.contains("listening"));
         assertNotNull(line, "the engine server did not start");
         try (Connection c = StandIn.connect("sample=" + StandIn.BASE + "/people;sqlenginemode=server;serverHostName=127.0.0.1;serverportnumber=" + port, maps);
              Statement s = c.createStatement())
         {
            assertEquals(List.of("Ada Lovelace", "Alan Turing"),
                  StandIn.column(s.executeQuery("SELECT name FROM people WHERE city = 'London' ORDER BY id"), 1));
            server.destroy();
            // waitFor ensures the process has ended before the next query runs, so it cannot still
            // answer.
            server.waitFor();
            // the engine was the server's: without it the connection has none
            assertEquals("08S01", assertThrows(SQLException.class, () -> s.executeQuery("SELECT name FROM people")).getSQLState());
         }
      }
      finally
      {
         // Stops the process even when an assertion failed; destroying an already ended process
         // has no effect.
         server.destroy();
      }
   }

   @Test
   void noServerOnThePortFailsTheConnection() throws Exception
   {
      int port = freePort();
      // 08001 is the SQLState for being unable to establish a connection.
      assertEquals("08001", assertThrows(SQLException.class,
            () -> StandIn.connect("sample=" + StandIn.BASE + "/people;sqlenginemode=broker;serverportnumber=" + port, maps)).getSQLState());
   }
}
