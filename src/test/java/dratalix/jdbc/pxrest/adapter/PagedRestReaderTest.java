package dratalix.jdbc.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/**
 * The paged JSON reader through the driver: pages chained by a next-page token, and the rows of a
 * child table cut from a nested array.
 */
class PagedRestReaderTest
{
   @TempDir
   Path maps;

   @Test
   void nextPageTokenTableReadsEveryPage() throws Exception
   {
      // the stand-in pages /paged/people by 2 and puts the token of the next page in "next"
      try (Connection c = StandIn.connect("config=" + StandIn.BASE + "/people.rest", maps);
           Statement s = c.createStatement())
      {
         StandIn.REQUESTS.clear();
         assertEquals(List.of("1", "2", "3", "4", "5"), StandIn.column(s.executeQuery("SELECT id FROM people_tokens ORDER BY id"), 1));
         assertTrue(StandIn.REQUESTS.stream().anyMatch(r -> r.startsWith("GET /paged/people?pageToken=")), StandIn.REQUESTS.toString());
      }
   }

   @Test
   void fullPageWithoutTokenIsTheLast() throws Exception
   {
      // two Londoners fill the first page exactly and it carries no token: no page follows
      try (Connection c = StandIn.connect("config=" + StandIn.BASE + "/people.rest", maps);
           Statement s = c.createStatement())
      {
         assertEquals(List.of("1", "2"), StandIn.column(s.executeQuery("SELECT id FROM people_tokens WHERE city = 'London'"), 1));
      }
   }

   @Test
   void childTableRowsAreTheElementsOfTheNestedArray() throws Exception
   {
      try (Connection c = StandIn.connect("sample=" + StandIn.BASE + "/people", maps);
           Statement s = c.createStatement();
           ResultSet rs = s.executeQuery("SELECT position, tags FROM tags"))
      {
         List<String> rows = new ArrayList<>();
         while (rs.next())
            rows.add(rs.getInt(1) + ":" + rs.getString(2));
         // one row per element, none for the empty array
         assertEquals(List.of("0:math", "1:poetry", "0:logic", "0:compilers", "1:navy", "0:abstraction"), rows);
      }
   }
}
