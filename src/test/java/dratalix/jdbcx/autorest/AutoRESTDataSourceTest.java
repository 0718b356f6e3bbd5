/*
 * Builds an AutoRESTDataSource by setters alone, with the schema map pointing at a file in the
 * temporary directory. It checks that the connection it hands out is read-only and answers a
 * filtered SELECT on people_sampled from the .rest config.
 */
package dratalix.jdbcx.autorest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/** The DataSource as an application without JNDI uses it: setters, then getConnection. */
class AutoRESTDataSourceTest
{
   @TempDir
   Path maps;

   @Test
   void connectionFromTheSettersAnswersSelect() throws Exception
   {
      AutoRESTDataSource ds = new AutoRESTDataSource();
      ds.setConfigOptions("config=" + StandIn.BASE + "/people.rest");
      ds.setSchemaMap(maps.resolve("map.config").toString());
      ds.setUser("user");
      // Read-only set on the DataSource must carry through to the Connection, which isReadOnly
      // checks below.
      ds.setReadOnly(true);
      try (Connection c = ds.getConnection(); Statement s = c.createStatement())
      {
         assertTrue(c.isReadOnly());
         assertEquals(List.of("Ada Lovelace", "Alan Turing"),
               StandIn.column(s.executeQuery("SELECT name FROM people_sampled WHERE city = 'London' ORDER BY id"), 1));
      }
   }
}
