package dratalix.jdbc.autorest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver as an application uses it: DriverManager, SQL, rows, against the stand-in service of
 * stubs/RestStub.java started here on a free local port.
 */
class AutoRESTDriverTest
{
   static Process stub;
   static String base;
   static final List<String> requests = new CopyOnWriteArrayList<>();

   @TempDir
   Path maps;

   @BeforeAll
   static void startStub() throws Exception
   {
      stub = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "stubs/RestStub.java", "0")
            .redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
      String first = out.readLine();
      base = first.substring(first.indexOf("http://"));
      Thread reader = new Thread(() -> out.lines().forEach(requests::add));
      reader.setDaemon(true);
      reader.start();
   }

   @AfterAll
   static void stopStub()
   {
      stub.destroy();
   }

   private Connection connect(String options) throws SQLException
   {
      return DriverManager.getConnection("jdbc:dratalix:autorest:" + options + ";schemamap="
            + maps.resolve("map.config"), "user", "");
   }

   private static List<String> column(ResultSet rs, int index) throws SQLException
   {
      List<String> values = new ArrayList<>();
      while (rs.next())
         values.add(rs.getString(index));
      return values;
   }

   @Test
   void sampledTableAnswersSelectWithWhere() throws Exception
   {
      try (Connection c = connect("sample=" + base + "/people");
           Statement s = c.createStatement();
           ResultSet rs = s.executeQuery("SELECT name, score, active, born FROM people WHERE city = 'London' ORDER BY id"))
      {
         ResultSetMetaData md = rs.getMetaData();
         assertEquals(Types.VARCHAR, md.getColumnType(1));
         assertEquals(Types.DOUBLE, md.getColumnType(2));
         assertEquals(Types.BOOLEAN, md.getColumnType(3));
         assertEquals(Types.DATE, md.getColumnType(4));
         assertTrue(rs.next());
         assertEquals("Ada Lovelace", rs.getString(1));
         assertEquals(98.5, rs.getDouble(2));
         assertTrue(rs.getBoolean(3));
         assertEquals(java.sql.Date.valueOf("1815-12-10"), rs.getDate(4));
         assertTrue(rs.next());
         assertEquals("Alan Turing", rs.getString(1));
         assertEquals(false, rs.next());
      }
   }

   @Test
   void configTablePushesWhereIntoTheRequestAndReadsTwoPages() throws Exception
   {
      try (Connection c = connect("config=" + base + "/people.rest");
           Statement s = c.createStatement())
      {
         requests.clear();
         assertEquals(List.of("1", "3", "5"), column(s.executeQuery("SELECT id FROM people WHERE active = true ORDER BY id"), 1));
         assertTrue(requests.contains("GET /people?active=true&offset=0&limit=2"), requests.toString());
         assertTrue(requests.contains("GET /people?active=true&offset=2&limit=2"), requests.toString());
      }
   }

   @Test
   void errorsCarryTheirNumbers() throws Exception
   {
      assertEquals(9503, assertThrows(SQLException.class, () -> connect("sample=not a url")).getErrorCode());
      try (Connection c = connect("sample=" + base + "/people"); Statement s = c.createStatement())
      {
         assertEquals(9073, assertThrows(SQLException.class,
               () -> s.executeUpdate("DELETE FROM people WHERE id = 1")).getErrorCode());
      }
   }
}
