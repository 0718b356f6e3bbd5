package dratalix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the stand-in service of stubs/RestStub.java, started once per JVM on a free local
 * port, with the requests it printed; and a driver connection to it.
 */
public final class StandIn
{
   public static final String BASE;
   public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

   static
   {
      try
      {
         Process stub = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "stubs/RestStub.java", "0")
               .redirectErrorStream(true).start();
         Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
         BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
         String first = out.readLine();
         BASE = first.substring(first.indexOf("http://"));
         Thread reader = new Thread(() -> out.lines().forEach(REQUESTS::add));
         reader.setDaemon(true);
         reader.start();
      }
      catch (Exception e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   private StandIn()
   {
   }

   /** Whether the stand-in printed the request line, waiting up to two seconds for its output. */
   public static boolean requested(String line) throws InterruptedException
   {
      for (int i = 0; i < 40 && !REQUESTS.contains(line); i++)
         Thread.sleep(50);
      return REQUESTS.contains(line);
   }

   /** A connection with the options, whose schema map lies in the folder. */
   public static Connection connect(String options, Path maps) throws SQLException
   {
      return DriverManager.getConnection("jdbc:dratalix:autorest:" + options + ";schemamap="
            + maps.resolve("map.config"), "user", "");
   }

   /** The values of one column of the rows. */
   public static List<String> column(ResultSet rs, int index) throws SQLException
   {
      List<String> values = new ArrayList<>();
      while (rs.next())
         values.add(rs.getString(index));
      return values;
   }
}
