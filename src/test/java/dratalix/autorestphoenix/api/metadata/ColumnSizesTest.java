package dratalix.autorestphoenix.api.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/**
 * Column sizes and digits of the metadata: the connection that builds the schema map and a later
 * one that reads it back report the same.
 */
class ColumnSizesTest
{
   @TempDir
   Path maps;

   /** TABLE.COLUMN to "type size digits nullable" as getColumns reports them. */
   private Map<String, String> columns() throws Exception
   {
      Map<String, String> result = new TreeMap<>();
      try (Connection c = StandIn.connect("sample=" + StandIn.BASE + "/people", maps);
           ResultSet rs = c.getMetaData().getColumns(null, null, "%", "%"))
      {
         while (rs.next())
         {
            result.put(rs.getString("TABLE_NAME") + "." + rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE") + " "
                  + rs.getInt("COLUMN_SIZE") + " " + rs.getInt("DECIMAL_DIGITS") + " " + rs.getInt("NULLABLE"));
            if (rs.getInt("DATA_TYPE") == Types.INTEGER)
               assertEquals(0, rs.getInt("DECIMAL_DIGITS"), rs.getString("COLUMN_NAME"));
         }
      }
      return result;
   }

   @Test
   void sizesAndDigitsStayWhenTheMapIsReadBack() throws Exception
   {
      Map<String, String> built = columns();
      assertEquals(Types.DOUBLE + " 15 0 " + DatabaseMetaData.columnNullable, built.get("PEOPLE.SCORE"));
      assertEquals(Types.INTEGER + " 10 0 " + DatabaseMetaData.columnNoNulls, built.get("TAGS.POSITION"));
      assertEquals(built, columns());
   }
}
