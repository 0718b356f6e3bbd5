package dratalix.jdbc.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/**
 * The paged JSON reader through the driver: pages chained by a next-page token.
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
}
