package dratalix.jdbc.autorestbase;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQL types a driver reports (DatabaseMetaData.getTypeInfo) and their names in the driver's
 * dialect.
 */
public abstract class BaseDataTypeMapper
{
   /** The JDBC types the engine gives values of, with their precision. */
   private static final int[][] TYPES = {{Types.BIT, 1}, {Types.TINYINT, 3}, {Types.BIGINT, 19}, {Types.LONGVARBINARY, Integer.MAX_VALUE},
      {Types.VARBINARY, 32000}, {Types.BINARY, 32000}, {Types.LONGVARCHAR, Integer.MAX_VALUE}, {Types.CHAR, 32000}, {Types.NUMERIC, 38},
      {Types.DECIMAL, 38}, {Types.INTEGER, 10}, {Types.SMALLINT, 5}, {Types.FLOAT, 15}, {Types.REAL, 7}, {Types.DOUBLE, 15},
      {Types.VARCHAR, 32000}, {Types.BOOLEAN, 1}, {Types.DATE, 10}, {Types.TIME, 8}, {Types.TIMESTAMP, 29}};

   /** The dialect's name of a JDBC type, or null when the dialect has none. */
   public abstract String getTypeName(int jdbcType);

   /**
    * The rows of DatabaseMetaData.getTypeInfo for the types the dialect names, ordered by JDBC type.
    */
   public List<Object[]> getTypeInfo()
   {
      List<Object[]> rows = new ArrayList<>();
      for (int[] t : TYPES)
      {
         String name = getTypeName(t[0]);
         if (name == null)
            continue;
         String cls = BaseResultSetMetaData.className(t[0]);
         boolean text = cls.equals(String.class.getName());
         boolean time = t[0] == Types.DATE || t[0] == Types.TIME || t[0] == Types.TIMESTAMP;
         boolean number = !text && !time && !cls.equals(byte[].class.getName()) && !cls.equals(Boolean.class.getName());
         boolean scaled = t[0] == Types.DECIMAL || t[0] == Types.NUMERIC;
         rows.add(new Object[]{name, t[0], t[1], text || time ? "'" : null, text || time ? "'" : null,
            scaled ? "precision,scale" : (text || cls.equals(byte[].class.getName())) && t[1] != Integer.MAX_VALUE ? "length" : null,
            (int) java.sql.DatabaseMetaData.typeNullable, text, (int) java.sql.DatabaseMetaData.typeSearchable, !number, false, false, name,
            0, scaled ? t[1] : 0, null, null, number ? 10 : null});
      }
      return rows;
   }
}
