package dratalix.autorestphoenix.api.type;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.convert.Converter;

/**
 * A dialect's type map: the SQL types it registers, in index order, and the column types
 * (DataType2) made from them. The add methods take the index, the type name, the name the service
 * uses for it (null: the name), the display width (null: worked out), the sizes, and a converter
 * (null: the one of the value type).
 */
public abstract class DataType3<T extends DataType2>
{
   private final List<TypeInfo> types = new ArrayList<TypeInfo>();
   private final Map<String, T> byName = new HashMap<String, T>();

   /** Makes the column type of the dialect for the given type. */
   public abstract T newValue(TypeInfo type);

   /** The column type of JSON values for the session's settings. */
   public abstract T fromJsonType(AbstractSession session);

   private void add(int index, String name, String label, Integer displayWidth, DataType dataType, int sqlType, long size,
         int scale, CharTypeOptions options, Converter<?> converter)
   {
      while (types.size() <= index)
         types.add(null);
      types.set(index, new TypeInfo(index, name, label, dataType, sqlType, sqlType, size, scale, displayWidth, options, converter));
   }

   protected void addBigIntType(int i, String name, String label, Integer width, Converter<?> c) { add(i, name, label, width, DataType.BigInt, Types.BIGINT, 19, 0, null, c); }
   protected void addBitType(int i, String name, String label, Integer width, Converter<?> c) { add(i, name, label, width, DataType.Bit, Types.BIT, 1, 0, null, c); }
   protected void addBooleanType(int i, String name, String label, Integer width, Converter<?> c) { add(i, name, label, width, DataType.Boolean, Types.BOOLEAN, 1, 0, null, c); }
   protected void addDateType(int i, String name, String label, Integer width, Converter<?> c) { add(i, name, label, width, DataType.Date, Types.DATE, 10, 0, null, c); }
   protected void addDoubleType(int i, String name, String label, Integer width, Converter<?> c) { add(i, name, label, width, DataType.Double, Types.DOUBLE, 15, 0, null, c); }
   protected void addFloatType(int i, String name, String label, Integer width, Converter<?> c) { add(i, name, label, width, DataType.Float, Types.FLOAT, 15, 0, null, c); }
   protected void addIntegerType(int i, String name, String label, Integer width, Converter<?> c) { add(i, name, label, width, DataType.Integer, Types.INTEGER, 10, 0, null, c); }
   protected void addSmallIntType(int i, String name, String label, Integer width, Converter<?> c) { add(i, name, label, width, DataType.SmallInt, Types.SMALLINT, 5, 0, null, c); }
   protected void addTinyIntType(int i, String name, String label, Integer width, Converter<?> c) { add(i, name, label, width, DataType.TinyInt, Types.TINYINT, 3, 0, null, c); }

   protected void addBinaryType(int i, String name, String label, Integer width, long max, Converter<?> c) { add(i, name, label, width, DataType.Binary, Types.BINARY, max, 0, null, c); }
   protected void addVarBinaryType(int i, String name, String label, Integer width, long max, Converter<?> c) { add(i, name, label, width, DataType.VarBinary, Types.VARBINARY, max, 0, null, c); }
   protected void addLongVarBinaryType(int i, String name, String label, Integer width, long max, Converter<?> c) { add(i, name, label, width, DataType.LongVarBinary, Types.LONGVARBINARY, max, 0, null, c); }
   /** GUIDs are held as 16 bytes (JDBC code -11, as ODBC's GUID). */
   protected void addGuidType(int i, String name, String label, Integer width, long max, Converter<?> c) { add(i, name, label, width, DataType.GUID, -11, max, 0, null, c); }
   protected void addVarCharIgnoreCaseType(int i, String name, String label, Integer width, long max, Converter<?> c) { add(i, name, label, width, DataType.VarCharIgnoreCase, Types.VARCHAR, max, 0, CharTypeOptions.getDefault(), c); }

   protected void addCharType(int i, String name, String label, Integer width, CharTypeOptions o, long max, Converter<?> c) { add(i, name, label, width, DataType.Char, Types.CHAR, max, 0, o, c); }
   protected void addVarCharType(int i, String name, String label, Integer width, CharTypeOptions o, long max, Converter<?> c) { add(i, name, label, width, DataType.VarChar, Types.VARCHAR, max, 0, o, c); }
   protected void addLongVarCharType(int i, String name, String label, Integer width, CharTypeOptions o, long max, Converter<?> c) { add(i, name, label, width, DataType.LongVarChar, Types.LONGVARCHAR, max, 0, o, c); }
   protected void addNVarCharType(int i, String name, String label, Integer width, CharTypeOptions o, long max, Converter<?> c) { add(i, name, label, width, DataType.NVarChar, Types.NVARCHAR, max, 0, o, c); }

   protected void addDecimalType(int i, String name, String label, Integer width, long precision, int scale, Converter<?> c) { add(i, name, label, width, DataType.Decimal, Types.DECIMAL, precision, scale, null, c); }

   /** Times are 8 characters, with a point and the fraction when the scale is above 0; a zone adds 6. */
   protected void addTimeType(int i, String name, String label, Integer width, int scale, Converter<?> c) { add(i, name, label, width, DataType.Time, Types.TIME, 8 + (scale > 0 ? scale + 1 : 0), scale, null, c); }
   protected void addTimeWithTimeZoneType(int i, String name, String label, Integer width, int scale, Converter<?> c) { add(i, name, label, width, DataType.TimeWithTimeZone, 94, 14 + (scale > 0 ? scale + 1 : 0), scale, null, c); }
   protected void addTimestampType(int i, String name, String label, Integer width, int scale, Converter<?> c) { add(i, name, label, width, DataType.Timestamp, Types.TIMESTAMP, 19 + (scale > 0 ? scale + 1 : 0), scale, null, c); }
   protected void addTimestampWithTimeZoneType(int i, String name, String label, Integer width, int scale, Converter<?> c) { add(i, name, label, width, DataType.TimestampWithTimeZone, 95, 25 + (scale > 0 ? scale + 1 : 0), scale, null, c); }

   /** The number of registered types. */
   public int getSchema()
   {
      return types.size();
   }

   /** The registered type at the index. */
   public TypeInfo getRoutine(int index)
   {
      return types.get(index);
   }

   /** The registered type of that name (any case), or null. */
   public TypeInfo getTypeInfo(String name)
   {
      for (TypeInfo type : types)
         if (type != null && type.getName().equalsIgnoreCase(name))
            return type;
      return null;
   }

   /** The column type of the registered type of that name (any case), or null. */
   public synchronized T lookup(String name)
   {
      T value = byName.get(name.toLowerCase());
      if (value == null) {
         TypeInfo type = getTypeInfo(name);
         if (type == null)
            return null;
         value = newValue(type);
         byName.put(name.toLowerCase(), value);
      }
      return value;
   }

   /** The first registered type of the JDBC type code that does not hold JSON (else one that does), or null. */
   public TypeInfo lookupColumn(int sqlType)
   {
      TypeInfo found = null;
      for (TypeInfo type : types)
         if (type != null && type.getTypeCode() == sqlType && (found == null || found.isJson()))
            found = type;
      return found;
   }

   /**
    * A column type of the given JDBC type code (see lookupColumn) with its own size and scale
    * (null: the registered ones).
    */
   public T create(int sqlType, int sourceType, Long size, Integer scale, Converter<?> converter)
   {
      TypeInfo base = lookupColumn(sqlType);
      if (base == null)
         throw new IllegalArgumentException("No type registered for type code " + sqlType);
      return newValue(base.resize(sourceType, size != null ? size : base.size, scale != null ? scale : base.scale, converter));
   }

   /** The type of the generated key columns that link a nested list to its parent row. */
   public TypeInfo getForeignKeyType(AbstractSession session)
   {
      return lookupColumn(Types.INTEGER);
   }

   /** The type of a column that holds a whole nested value as JSON text. */
   public TypeInfo getSimpleType(AbstractSession session)
   {
      return fromJsonType(session).getTypeInfo();
   }
}
