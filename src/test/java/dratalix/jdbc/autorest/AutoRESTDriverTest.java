/*
 * Exercises the driver end to end through JDBC. Each test opens a connection through
 * StandIn.connect with a sample= or config= option and the per-test temporary directory, then runs
 * SQL on a Statement. It checks column types, row values, the GET lines logged for the query, and
 * the vendor error code of each failure. The sample= route types columns from the rows /people
 * returns. The config= route follows the .rest description, whose paging shows up as offset and
 * limit in the logged requests.
 */
package dratalix.jdbc.autorest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/**
 * The driver as an application uses it: DriverManager, SQL, rows, against the stand-in service of
 * stubs/RestStub.java started here on a free local port.
 */
class AutoRESTDriverTest
{
   /**
    * JUnit injects a fresh empty directory for each test method, and every connect call receives
    * it.
    */
   @TempDir
   Path maps;

   private Connection connect(String options) throws SQLException
   {
      return StandIn.connect(options, maps);
   }

   @Test
   void sampledTableAnswersSelectWithWhere() throws Exception
   {
      try (Connection c = connect("sample=" + StandIn.BASE + "/people");
           Statement s = c.createStatement();
           ResultSet rs = s.executeQuery("SELECT name, score, active, born FROM people WHERE city = 'London' ORDER BY id"))
      {
         // The types are checked before any row is read: score comes out as DOUBLE, active as
         // BOOLEAN and born as DATE.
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
      try (Connection c = connect("config=" + StandIn.BASE + "/people.rest");
           Statement s = c.createStatement())
      {
         // The log is cleared after connecting, so it holds only the requests the query causes,
         // not those made while the config was loaded.
         StandIn.REQUESTS.clear();
         assertEquals(List.of("1", "2"), StandIn.column(s.executeQuery("SELECT id FROM people WHERE city = 'London' ORDER BY id"), 1));
         // The city travels as a query parameter instead of being filtered after the fetch. With
         // limit=1 and two London rows, RestStub returns a next marker after offset 0 (0+1 is
         // below 2), so a second request reads offset 1.
         assertTrue(StandIn.requested("GET /people?city=London&offset=0&limit=1"), StandIn.REQUESTS.toString());
         assertTrue(StandIn.requested("GET /people?city=London&offset=1&limit=1"), StandIn.REQUESTS.toString());
      }
   }

   @Test
   void errorsCarryTheirNumbers() throws Exception
   {
      // A malformed sample URL fails at connect time, before any statement exists.
      assertEquals(9503, assertThrows(SQLException.class, () -> connect("sample=not a url")).getErrorCode());
      try (Connection c = connect("sample=" + StandIn.BASE + "/people"); Statement s = c.createStatement())
      {
         // An update, an unknown table and an unknown column each fail with a different error
         // code, so callers can tell the cases apart.
         assertEquals(9073, assertThrows(SQLException.class,
               () -> s.executeUpdate("DELETE FROM people WHERE id = 1")).getErrorCode());
         assertEquals(9910, assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM nobody")).getErrorCode());
         assertEquals(421, assertThrows(SQLException.class, () -> s.executeQuery("SELECT nothing FROM people")).getErrorCode());
      }
   }
}
