/*
 * Checks what DatabaseMetaData reports for a connection built by sampling /people. It expects
 * exactly one schema, AUTOREST, with PEOPLE and TAGS among its tables. It checks PEOPLE's columns
 * in order with their JDBC types, and that getTypeInfo advertises every type those columns use.
 */
package dratalix.jdbc.autorestbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/** DatabaseMetaData of a sample= connection: its schema, its tables, their typed columns. */
class BaseDatabaseMetaDataTest
{
   @TempDir
   Path maps;

   @Test
   void sampledTablesAndTypedColumns() throws Exception
   {
      try (Connection c = StandIn.connect("sample=" + StandIn.BASE + "/people", maps))
      {
         DatabaseMetaData md = c.getMetaData();
         // Column 1 of getSchemas is TABLE_SCHEM, and the list must equal AUTOREST alone, so no
         // other schema may appear.
         assertEquals(List.of("AUTOREST"), StandIn.column(md.getSchemas(), 1));
         // Column 3 of getTables is TABLE_NAME. Using containsAll instead of equals lets other
         // tables exist beside PEOPLE and TAGS.
         List<String> tables = StandIn.column(md.getTables(null, "AUTOREST", "%", new String[]{"TABLE"}), 3);
         assertTrue(tables.containsAll(List.of("PEOPLE", "TAGS")), tables.toString());

         // A LinkedHashMap keeps the order in which getColumns returned the columns, which both
         // list comparisons below rely on.
         Map<String, Integer> columns = new LinkedHashMap<>();
         try (ResultSet rs = md.getColumns(null, "AUTOREST", "PEOPLE", "%"))
         {
            while (rs.next())
               columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
         }
         assertEquals(List.of("ID", "NAME", "CITY", "ACTIVE", "SCORE", "BORN", "UPDATED", "ADDRESS_STREET", "ADDRESS_ZIP"),
               new ArrayList<>(columns.keySet()));
         assertEquals(List.of(Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.BOOLEAN, Types.DOUBLE, Types.DATE, Types.TIMESTAMP,
               Types.VARCHAR, Types.VARCHAR), new ArrayList<>(columns.values()));

         List<Integer> types = new ArrayList<>();
         try (ResultSet rs = md.getTypeInfo())
         {
            while (rs.next())
               types.add(rs.getInt("DATA_TYPE"));
         }
         // Every type a PEOPLE column was given must be among the types getTypeInfo lists.
         assertTrue(types.containsAll(columns.values()), types.toString());
      }
   }
}
