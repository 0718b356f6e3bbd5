/*
 * Loads an OpenAPI document through config=, with servername naming the host the paths are called
 * on. Its GET paths become tables typed from their response schemas. A SELECT without the key
 * reads the collection path, and a key equality calls the item path with the key filled in. A
 * second test writes its own document to the temporary directory and expects connect to fail on a
 * number format it declares.
 */
package dratalix.jdbc.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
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
 * config= of an OpenAPI document (stubs/openapi.json): its GET paths become tables, typed from the
 * response schema, and the host comes from servername.
 */
class OpenApiConfigTest
{
   @TempDir
   Path maps;

   @Test
   void openApiTablesAnswerSelectWithWhere() throws Exception
   {
      try (Connection c = StandIn.connect("config=" + StandIn.BASE + "/openapi.json;servername=" + StandIn.BASE, maps);
           Statement s = c.createStatement())
      {
         // /people and /people/{id} return the same schema: one table, plus the child table of tags
         assertEquals(List.of("PEOPLE", "TAGS"), StandIn.column(c.getMetaData().getTables(null, "AUTOREST", "%", new String[] { "TABLE" }), 3)
               .stream().filter(t -> !t.startsWith("_")).toList());
         // The log is cleared after the metadata call, so what follows shows only the query's
         // requests.
         StandIn.REQUESTS.clear();
         try (ResultSet rs = s.executeQuery("SELECT id, name, score, born, address_zip FROM people WHERE city = 'London' ORDER BY id"))
         {
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(Types.INTEGER, md.getColumnType(1));
            assertEquals(Types.DOUBLE, md.getColumnType(3));
            assertEquals(Types.DATE, md.getColumnType(4));
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("Ada Lovelace", rs.getString(2));
            assertEquals(98.5, rs.getDouble(3));
            assertEquals(java.sql.Date.valueOf("1815-12-10"), rs.getDate(4));
            assertEquals("SW1Y", rs.getString(5));
            assertTrue(rs.next());
            assertEquals("Alan Turing", rs.getString(2));
            assertEquals(false, rs.next());
         }
         // A query that does not name the key reads the collection path /people.
         assertTrue(StandIn.requested("GET /people"), StandIn.REQUESTS.toString());
         // the key fills the path parameter of /people/{id}
         assertEquals(List.of("Grace Hopper"), StandIn.column(s.executeQuery("SELECT name FROM people WHERE id = 3"), 1));
         // id = 3 fills {id}, so the item path is called as /people/3 instead of the collection.
         assertTrue(StandIn.requested("GET /people/3"), StandIn.REQUESTS.toString());
      }
   }

   @Test
   void arrayItemsAreTypedLikePropertiesAndAnUnknownNumberFormatIsRefused() throws Exception
   {
      // The document's only GET path returns an object whose values property is an array of
      // numbers with format decimal128. The items are typed the way a property would be, so that
      // format is met while table types are built.
      Path doc = Files.writeString(maps.resolve("api.json"), "{\"openapi\": \"3.0.3\", \"paths\": {\"/sums\": {\"get\": {\"responses\": "
            + "{\"200\": {\"content\": {\"application/json\": {\"schema\": {\"type\": \"object\", \"properties\": "
            + "{\"values\": {\"type\": \"array\", \"items\": {\"type\": \"number\", \"format\": \"decimal128\"}}}}}}}}}}}}");
      // The document is read while the connection opens, so the refusal comes from connect itself,
      // with code 9815.
      assertEquals(9815, assertThrows(SQLException.class, () -> StandIn.connect("config=" + doc, maps)).getErrorCode());
   }
}
