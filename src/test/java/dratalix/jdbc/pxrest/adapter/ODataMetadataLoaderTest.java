/*
 * Uses an OData service root as config=: the People entity set described by $metadata becomes a
 * table. SQL against it is answered by fetching pages of the entity set with $skip and $top, or by
 * fetching one entity when the key is compared for equality. Each test clears the request log
 * after connecting and then checks the exact GET lines its query caused.
 */
package dratalix.jdbc.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/**
 * An OData service root as config: the entity set of its $metadata (stubs/odata-metadata.xml) is a
 * table that answers SQL from the entity set's rows.
 */
class ODataMetadataLoaderTest
{
   @TempDir
   Path maps;

   @Test
   void entitySetIsATableThatAnswersSelectWithWhere() throws Exception
   {
      try (Connection c = StandIn.connect("config=" + StandIn.BASE + "/odata", maps);
           Statement s = c.createStatement())
      {
         // The entity set must already be listed by getTables, under PEOPLE, before any query
         // runs.
         try (ResultSet tables = c.getMetaData().getTables(null, null, "PEOPLE", null))
         {
            assertTrue(tables.next());
         }
         StandIn.REQUESTS.clear();
         try (ResultSet rs = s.executeQuery("SELECT id, score, born, name FROM People WHERE city = 'London' ORDER BY id"))
         {
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(Types.INTEGER, md.getColumnType(1));
            assertEquals(Types.DOUBLE, md.getColumnType(2));
            assertEquals(Types.DATE, md.getColumnType(3));
            assertEquals(List.of("Ada Lovelace", "Alan Turing"), StandIn.column(rs, 4));
         }
         // With no wsfetchsize given, the first page asks for $top=10000 starting at $skip=0.
         assertTrue(StandIn.requested("GET /odata/People?$skip=0&$top=10000"), StandIn.REQUESTS.toString());
      }
   }

   @Test
   void entitySetIsReadInPagesOfWsFetchSizeRows() throws Exception
   {
      // wsfetchsize=2 sets $top to 2. RestStub adds @odata.nextLink while skip+top is still below
      // the row count.
      try (Connection c = StandIn.connect("config=" + StandIn.BASE + "/odata;wsfetchsize=2", maps);
           Statement s = c.createStatement())
      {
         StandIn.REQUESTS.clear();
         try (ResultSet rs = s.executeQuery("SELECT id FROM People ORDER BY id"))
         {
            assertEquals(List.of("1", "2", "3", "4", "5"), StandIn.column(rs, 1));
         }
         StandIn.requested("GET /odata/People?$skip=4&$top=2");
         // Five rows in pages of two take three requests, at skip 0, 2 and 4. The third request
         // returns one row, and since 4+2 is not below 5 RestStub sends no nextLink, so reading
         // stops there.
         assertEquals(List.of("GET /odata/People?$skip=0&$top=2", "GET /odata/People?$skip=2&$top=2",
               "GET /odata/People?$skip=4&$top=2"),
               StandIn.REQUESTS.stream().filter(r -> r.startsWith("GET /odata/People")).toList());
      }
   }

   @Test
   void keyInWhereReadsTheOneEntityAsTheRow() throws Exception
   {
      try (Connection c = StandIn.connect("config=" + StandIn.BASE + "/odata", maps);
           Statement s = c.createStatement())
      {
         StandIn.REQUESTS.clear();
         // An equality on the key is read as a single entity by key, not as a scan of the entity
         // set.
         try (ResultSet rs = s.executeQuery("SELECT name FROM People WHERE id = 3"))
         {
            assertEquals(List.of("Grace Hopper"), StandIn.column(rs, 1));
         }
         StandIn.requested("GET /odata/People(3)");
         // Only People(3) appears among the People requests, so no paged read of the entity set
         // took place.
         assertEquals(List.of("GET /odata/People(3)"),
               StandIn.REQUESTS.stream().filter(r -> r.startsWith("GET /odata/People")).toList());
      }
   }
}
