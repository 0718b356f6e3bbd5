package dratalix.jdbc.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/**
 * config= of a JSDO catalog: each resource of a service is a table in the service's schema, read
 * from the dataset's table in the resource's response.
 */
class JsdoLoaderTest
{
   @TempDir
   Path maps;

   @Test
   void catalogResourceIsATableOfItsService() throws Exception
   {
      try (Connection c = StandIn.connect("config=" + StandIn.BASE + "/jsdo/catalog.json", maps);
           Statement s = c.createStatement();
           ResultSet rs = s.executeQuery("SELECT id, name, born FROM PeopleService.People WHERE active = true ORDER BY id"))
      {
         assertTrue(rs.next());
         assertEquals(1, rs.getInt(1));
         assertEquals("Ada Lovelace", rs.getString(2));
         assertEquals(java.sql.Date.valueOf("1815-12-10"), rs.getDate(3));
         assertEquals(List.of("3", "5"), StandIn.column(rs, 1));
      }
      assertTrue(StandIn.requested("GET /jsdo/rest/PeopleService/People"), StandIn.REQUESTS.toString());
   }
}
