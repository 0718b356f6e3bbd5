package dratalix.autorestphoenix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/**
 * The rules of the SQL engine and of the JDBC layer above it, run through a driver connection on
 * the stand-in's people (stubs/people.json) and, for NULL values, its staff (stubs/staff.json).
 */
class SqlEngineTest
{
   @TempDir
   Path maps;

   private Connection people() throws SQLException
   {
      return StandIn.connect("sample=" + StandIn.BASE + "/people", maps);
   }

   private static List<String> ids(Statement s, String sql) throws SQLException
   {
      return StandIn.column(s.executeQuery(sql), 1);
   }

   private static List<String> ids(PreparedStatement p) throws SQLException
   {
      return StandIn.column(p.executeQuery(), 1);
   }

   @Test
   void whereConditionsAreAppliedToTheRows() throws Exception
   {
      try (Connection c = people(); Statement s = c.createStatement())
      {
         String q = "SELECT id FROM people p WHERE ";
         // p.active stands alone as a condition, through the table alias. Of the rows scoring over
         // 90, Boston is excluded and only 1 and 3 remain.
         assertEquals(List.of("1", "3"), ids(s, q + "score > 90 AND NOT city = 'Boston' AND p.active ORDER BY id"));
         assertEquals(List.of("1", "2", "4"), ids(s, q + "city = 'London' OR score < 91 ORDER BY id"));
         // With the literal on the left the comparison reads the same as score > 93.
         assertEquals(List.of("1", "2"), ids(s, q + "93 < score ORDER BY id"));
         // Both ends are inclusive: 2 and 5 lie within 93 to 95.25.
         assertEquals(List.of("2", "5"), ids(s, q + "score <= 95.25 AND score >= 93 ORDER BY id"));
         assertEquals(List.of("3", "4"), ids(s, q + "city <> 'London' AND score < 92 ORDER BY id"));
         assertEquals(List.of("4", "5"), ids(s, q + "city IN ('Austin', 'Boston', 'Paris') ORDER BY id"));
         assertEquals(List.of("1", "2", "3"), ids(s, q + "city NOT IN ('Austin', 'Boston') ORDER BY id"));
         assertEquals(List.of("3", "4", "5"), ids(s, q + "name LIKE '%ra%' ORDER BY id"));
         // An underscore matches exactly one character and % any run, so only 3 fits. One row
         // needs no ORDER BY.
         assertEquals(List.of("3"), ids(s, q + "name LIKE '_race H%'"));
         assertEquals(List.of("3", "4", "5"), ids(s, q + "name NOT LIKE 'A%' ORDER BY id"));
         assertEquals(List.of("2", "3", "5"), ids(s, q + "score BETWEEN 91 AND 95.25 ORDER BY id"));
         assertEquals(List.of("1", "4"), ids(s, q + "score NOT BETWEEN 91 AND 95.25 ORDER BY id"));
         // No person lacks address_zip.
         assertEquals(List.of(), ids(s, q + "address_zip IS NULL"));
         // The parentheses group the AND, and NOT applies to the bracketed comparison alone,
         // giving 1 from the left of the OR and 5 from the right.
         assertEquals(List.of("1", "5"), ids(s, q + "id = 1 OR (active = true AND NOT (city = 'New York')) ORDER BY id"));
      }
   }

   @Test
   void orderLimitOffsetAndCount() throws Exception
   {
      try (Connection c = people(); Statement s = c.createStatement())
      {
         assertEquals(List.of("1", "2", "5", "3", "4"), ids(s, "SELECT id FROM people ORDER BY score DESC"));
         // ORDER BY may name the select alias who, and the limit of three applies after sorting;
         // column 2 holds the names.
         assertEquals(List.of("Ada Lovelace", "Alan Turing", "Barbara Liskov"), StandIn.column(
               s.executeQuery("SELECT id, name AS who FROM people ORDER BY who LIMIT 3"), 2));
         // The number 1 names the first select column. It breaks the tie between London rows 1 and
         // 2 after city descending.
         assertEquals(List.of("3", "1", "2", "5", "4"), ids(s, "SELECT id, city FROM people ORDER BY city DESC, 1"));
         // OFFSET skips row 1 and then LIMIT takes two, giving 2 and 3.
         assertEquals(List.of("2", "3"), ids(s, "SELECT id FROM people ORDER BY id LIMIT 2 OFFSET 1"));
         assertEquals(List.of("4", "5"), ids(s, "SELECT id FROM people ORDER BY id OFFSET 3 ROWS"));
         // The cap applies after sorting, so with DESC the kept rows are 5 and 4. It stays on the
         // statement, but the COUNT below returns one row anyway.
         s.setMaxRows(2);
         assertEquals(List.of("5", "4"), ids(s, "SELECT id FROM people ORDER BY id DESC"));
         try (ResultSet rs = s.executeQuery("SELECT COUNT(*) AS n FROM people WHERE active = false"))
         {
            // COUNT(*) is reported as BIGINT, so getObject returns the Long 2, the number of
            // inactive people.
            assertEquals(Types.BIGINT, rs.getMetaData().getColumnType(1));
            // The label's case is not fixed, so it is compared upper-cased.
            assertEquals("N", rs.getMetaData().getColumnLabel(1).toUpperCase());
            assertTrue(rs.next());
            assertEquals(2L, rs.getObject(1));
            assertFalse(rs.next());
         }
      }
   }

   @Test
   void parametersAndEscapes() throws Exception
   {
      try (Connection c = people())
      {
         try (PreparedStatement p = c.prepareStatement("SELECT id FROM people WHERE city = ? AND score > ?"))
         {
            p.setString(1, "London");
            p.setInt(2, 96);
            assertEquals(List.of("1"), ids(p));
            // Only parameter 2 changes; parameter 1 keeps London. The string "90" is compared as a
            // number against score, so row 2 now passes too.
            p.setString(2, "90");
            assertEquals(List.of("1", "2"), ids(p));
         }
         // a NULL in an IN list matches nothing and stops no other value
         try (PreparedStatement p = c.prepareStatement("SELECT id FROM people WHERE city IN (?, ?)"))
         {
            p.setString(1, "Austin");
            // A typed NULL in the IN list.
            p.setNull(2, Types.VARCHAR);
            assertEquals(List.of("4"), ids(p));
         }
         // the same where the IN is pushed into the request: one request per distinct value, none for a NULL
         try (Connection rest = StandIn.connect("config=" + StandIn.BASE + "/people.rest", Files.createDirectories(maps.resolve("rest")));
              Statement s = rest.createStatement())
         {
            assertEquals(List.of("1"), ids(s, "SELECT id FROM people WHERE active = true AND city IN ('London', NULL)"));
            // London listed twice still gives row 1 once.
            assertEquals(List.of("1", "5"), ids(s, "SELECT id FROM people WHERE active = true AND city IN ('London', 'Boston', 'London') ORDER BY id"));
         }
         try (PreparedStatement p = c.prepareStatement(
               "SELECT id FROM people WHERE (born > ? OR updated < ?) AND name LIKE ? ORDER BY id LIMIT ? OFFSET ?"))
         {
            p.setDate(1, Date.valueOf("1920-01-01"));
            p.setTimestamp(2, Timestamp.valueOf("2024-03-02 09:00:00"));
            p.setString(3, "%a%");
            p.setInt(4, 2);
            p.setInt(5, 1);
            // Four rows match the filter in id order; OFFSET 1 drops the first, and LIMIT 2 keeps
            // 2 and 4.
            assertEquals(List.of("2", "4"), ids(p));
            // clearParameters unsets all five. Setting only the first leaves four unset, which
            // gives SQLState 07001.
            p.clearParameters();
            p.setDate(1, Date.valueOf("1920-01-01"));
            assertEquals("07001", assertThrows(SQLException.class, () -> p.executeQuery()).getSQLState());
         }
         try (Statement s = c.createStatement())
         {
            // JDBC {d} escapes are date literals, and BETWEEN includes both ends.
            assertEquals(List.of("2", "3", "4"), ids(s, "SELECT id FROM people WHERE born BETWEEN {d '1900-01-01'} AND {d '1935-01-01'} ORDER BY id"));
            // {ts} compares a full timestamp, and only row 2 has exactly this value.
            assertEquals(List.of("2"), ids(s, "SELECT id FROM people WHERE updated = {ts '2024-03-02 08:00:00'}"));
            // AND binds tighter than OR, so id = 5 stands on its own. {x} inside a quoted string
            // stays plain text rather than an escape. Only 5 matches, so the AND branch matched no
            // row.
            assertEquals(List.of("5"), ids(s, "SELECT id FROM people WHERE born < {fn CURDATE()} AND updated < {fn NOW()} AND name LIKE '%{x}%' OR id = 5"));
         }
      }
   }

   @Test
   void whatTheEngineDoesNotCarryOutAnswers9074() throws Exception
   {
      try (Connection c = people(); Statement s = c.createStatement())
      {
         for (String sql : new String[] {"SELECT city FROM people GROUP BY city", "SELECT a.id FROM people a JOIN people b ON a.id = b.id",
            "SELECT DISTINCT city FROM people", "SELECT MAX(score) FROM people", "SELECT id FROM people WHERE id IN (SELECT id FROM people)",
            "SELECT id FROM people WHERE {fn UCASE(name)} = 'ADA LOVELACE'", "SELECT id FROM people ORDER BY id OFFSET 1 ROWS FETCH NEXT 2 ROWS ONLY",
            "SELECT id FROM people ORDER BY city NULLS LAST"})
         {
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery(sql), sql);
            assertEquals(9074, e.getErrorCode(), sql);
            // 0A000 is the SQL standard class for a feature not supported.
            assertEquals("0A000", e.getSQLState(), sql);
         }
      }
   }

   @Test
   void gettersAndNulls() throws Exception
   {
      Path staffMaps = Files.createDirectories(maps.resolve("staff"));
      try (Connection c = StandIn.connect("sample=" + StandIn.BASE + "/staff.json", staffMaps); Statement s = c.createStatement())
      {
         assertEquals(List.of("2"), ids(s, "SELECT id FROM staff WHERE score IS NULL"));
         assertEquals(List.of("1", "3"), ids(s, "SELECT id FROM staff WHERE born IS NOT NULL ORDER BY id"));
         // unknown is neither true nor false: NOT, NOT IN and OR keep to three-valued logic
         assertEquals(List.of("3"), ids(s, "SELECT id FROM staff WHERE NOT score > 95"));
         // Row 2's null score makes score > 95 unknown, and NOT unknown stays unknown, so row 2 is
         // left out. For any manager other than 1, the NULL in the list makes NOT IN unknown, so
         // no row passes.
         assertEquals(List.of(), ids(s, "SELECT id FROM staff WHERE manager NOT IN (1, NULL)"));
         // Row 2 has a null active and a null score, so both sides are unknown and the row is
         // dropped.
         assertEquals(List.of("1", "3"), ids(s, "SELECT id FROM staff WHERE active OR score < 95 ORDER BY id"));
         // Sorting by name puts 3 first, then 1, then 2.
         assertEquals(List.of("3", "1", "2"), ids(s, "SELECT id FROM staff ORDER BY name"));
         try (ResultSet rs = s.executeQuery("SELECT id, name, score, born, active, manager FROM staff WHERE id = 2"))
         {
            assertTrue(rs.next());
            assertEquals(Integer.valueOf(2), rs.getObject(1));
            // getObject's runtime class agrees with the class name the metadata reports.
            assertEquals(rs.getMetaData().getColumnClassName(1), rs.getObject(1).getClass().getName());
            // The upper-case label ID finds the column id.
            assertEquals(2L, rs.getLong("ID"));
            assertFalse(rs.wasNull());
            assertEquals("Alan Turing", rs.getString(2));
            // On a NULL, getDouble returns 0.0, and only wasNull tells it apart from a stored
            // zero.
            assertEquals(0.0, rs.getDouble(3));
            assertTrue(rs.wasNull());
            // The object getters return null for NULL rather than a zero or an empty text.
            assertNull(rs.getBigDecimal(3));
            assertNull(rs.getObject(3));
            assertNull(rs.getDate(4));
            assertNull(rs.getString(4));
            // A NULL boolean reads as false, and wasNull is the only way to tell it apart.
            assertFalse(rs.getBoolean(5));
            assertTrue(rs.wasNull());
            assertEquals(0, rs.getInt(6));
            assertTrue(rs.wasNull());
            // Asking for an Integer object gives null, unlike getInt's 0.
            assertNull(rs.getObject(6, Integer.class));
            // A read of a non-null value resets wasNull.
            assertEquals(2, rs.getInt(1));
            assertFalse(rs.wasNull());
            assertFalse(rs.next());
         }
      }
   }
}
