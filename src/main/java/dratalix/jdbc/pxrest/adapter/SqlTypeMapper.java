/*
 * Registers the SQL column types with its DataType3 base and creates RestColumnType values for
 * them. The private constructor builds the single INSTANCE: it adds each type under a running
 * index with its length, precision or scale limit, then flags an extra "JSON" type as JSON.
 * forName resolves a DataType by case-insensitive name through a static map. fromJsonType picks
 * the column type for JSON values from a session setting.
 */
package dratalix.jdbc.pxrest.adapter;

import java.util.HashMap;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.type.CharTypeOptions;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.DataType3;
import dratalix.autorestphoenix.api.type.TypeInfo;

public class SqlTypeMapper extends DataType3<RestColumnType>
{
    /**
     * Created during class initialisation before the static block below runs, because static
     * initialisers execute in text order, so the constructor must not use typesByName, which is
     * still null at that point.
     */
    public static final SqlTypeMapper INSTANCE = new SqlTypeMapper();

    public static final long MAX_INT_VALUE = 2147483647L;
    /**
     * Length limits passed by the constructor: 16777215 for JSON, LongVarBinary, LongVarChar and
     * VarBinary; 32767 for Binary, NVarChar and VarChar; 255 for Char and VarCharIgnoreCase.
     */
    public static final long MAX_MEDIUM_LENGTH = 16777215L;
    public static final long MAX_SMALL_LENGTH = 32767L;
    public static final long MAX_BYTE_LENGTH = 255L;

    /**
     * Decimal is registered with precision 16 and scale 8; Time, TimeWithTimeZone, Timestamp and
     * TimestampWithTimeZone are registered with scale 3.
     */
    static final int DEFAULT_PRECISION = 16;
    static final int DEFAULT_SCALE = 8;
    static final int DEFAULT_TIME_SCALE = 3;
    public static final String JSON_TYPE_NAME = "JSON";
    /**
     * Keys are lower-cased DataType names, so forName ignores case; the extra JSON type is not in
     * this map.
     */
    private static final HashMap<String, DataType> typesByName;

    static {
        typesByName= new HashMap<>();
        typesByName.put(DataType.BigInt.name().toLowerCase(), DataType.BigInt);
        typesByName.put(DataType.Binary.name().toLowerCase(), DataType.Binary);
        typesByName.put(DataType.Bit.name().toLowerCase(), DataType.Bit);
        typesByName.put(DataType.Boolean.name().toLowerCase(), DataType.Boolean);
        typesByName.put(DataType.Char.name().toLowerCase(), DataType.Char);
        typesByName.put(DataType.Date.name().toLowerCase(), DataType.Date);
        typesByName.put(DataType.Decimal.name().toLowerCase(), DataType.Decimal);
        typesByName.put(DataType.Double.name().toLowerCase(), DataType.Double);
        typesByName.put(DataType.Float.name().toLowerCase(), DataType.Float);
        typesByName.put(DataType.GUID.name().toLowerCase(), DataType.GUID);
        typesByName.put(DataType.Integer.name().toLowerCase(), DataType.Integer);
        typesByName.put(DataType.LongVarBinary.name().toLowerCase(), DataType.LongVarBinary);
        typesByName.put(DataType.LongVarChar.name().toLowerCase(), DataType.LongVarChar);
        typesByName.put(DataType.NVarChar.name().toLowerCase(), DataType.NVarChar);
        typesByName.put(DataType.SmallInt.name().toLowerCase(), DataType.SmallInt);
        typesByName.put(DataType.Time.name().toLowerCase(), DataType.Time);
        typesByName.put(DataType.TimeWithTimeZone.name().toLowerCase(), DataType.TimeWithTimeZone);
        typesByName.put(DataType.Timestamp.name().toLowerCase(), DataType.Timestamp);
        typesByName.put(DataType.TimestampWithTimeZone.name().toLowerCase(), DataType.TimestampWithTimeZone);
        typesByName.put(DataType.TinyInt.name().toLowerCase(), DataType.TinyInt);
        typesByName.put(DataType.VarBinary.name().toLowerCase(), DataType.VarBinary);
        typesByName.put(DataType.VarChar.name().toLowerCase(), DataType.VarChar);
        typesByName.put(DataType.VarCharIgnoreCase.name().toLowerCase(), DataType.VarCharIgnoreCase);
    }

    private SqlTypeMapper()
	{
	  // i gives each registration the next index, from 0 for BigInt to 23 for VarCharIgnoreCase,
	  // so inserting a type shifts the index of every later one.
	  int i = 0;

	  addBigIntType(i++, DataType.BigInt.name(), null, null, null);
	  addBinaryType(i++, DataType.Binary.name(), null, null, MAX_SMALL_LENGTH, null);
	  addBitType(i++, DataType.Bit.name(), null, null, null);
	  addBooleanType(i++, DataType.Boolean.name(), null, null, null);
	  addCharType(i++, DataType.Char.name(), null, null, CharTypeOptions.getDefault(), MAX_BYTE_LENGTH, null);
	  addDateType(i++, DataType.Date.name(), null, null, null);

	  addDecimalType(i++, DataType.Decimal.name(), null, null, (long)DEFAULT_PRECISION, DEFAULT_SCALE, null);
	  addDoubleType(i++, DataType.Double.name(), null, null, null);
	  addFloatType(i++, DataType.Float.name(), null, null, null);
	  addGuidType(i++, DataType.GUID.name(), null, null, 16L, null);
	  addIntegerType(i++, DataType.Integer.name(), null, null, null);
	  // JSON is added as a VarChar-style type under its own name at index 11, with the medium
	  // length limit.
	  addVarCharType(i++, JSON_TYPE_NAME, null, null, CharTypeOptions.getDefault(), MAX_MEDIUM_LENGTH, null);

	  addLongVarBinaryType(i++, DataType.LongVarBinary.name(), null, null, MAX_MEDIUM_LENGTH, null);
	  addLongVarCharType(i++, DataType.LongVarChar.name(), null, null, CharTypeOptions.getDefault(), MAX_MEDIUM_LENGTH, null);
	  addNVarCharType(i++, DataType.NVarChar.name(), null, null, CharTypeOptions.getDefault(), MAX_SMALL_LENGTH, null);
	  addSmallIntType(i++, DataType.SmallInt.name(), null, null, null);
	  addTimeType(i++, DataType.Time.name(), null, null, DEFAULT_TIME_SCALE, null);
	  addTimeWithTimeZoneType(i++, DataType.TimeWithTimeZone.name(), null, null, DEFAULT_TIME_SCALE, null);
	  addTimestampType(i++, DataType.Timestamp.name(), null, null, DEFAULT_TIME_SCALE, null);
	  addTimestampWithTimeZoneType(i++, DataType.TimestampWithTimeZone.name(), null, null, DEFAULT_TIME_SCALE, null);
	  addTinyIntType(i++, DataType.TinyInt.name(), null, null, null);
	  addVarBinaryType(i++, DataType.VarBinary.name(), null, null, MAX_MEDIUM_LENGTH, null);

	  addVarCharType(i++, DataType.VarChar.name(), null, null, CharTypeOptions.getDefault(), MAX_SMALL_LENGTH, null);
	  addVarCharIgnoreCaseType(i++, DataType.VarCharIgnoreCase.name(), null, null, MAX_BYTE_LENGTH, null);

	  // Must run after JSON's registration above, because it fetches that type's info by name to
	  // mark it as JSON.
	  getTypeInfo(JSON_TYPE_NAME).setJson(true);
	}
    
    @Override
    public RestColumnType newValue(TypeInfo processor)
    {
      return new RestColumnType(this, processor);
    }

    public static final DataType forName(String typeName)
    {
      // typeName must not be null. An unknown name, including "JSON", returns null; "varchar" and
      // "VARCHAR" both give DataType.VarChar.
      return typesByName.get(typeName.toLowerCase());
    }

    /**
     * Maps the session's "jsontype" setting to the column type used for JSON values
     */
    @Override
    public RestColumnType fromJsonType(AbstractSession as) {
      // Stays 0 when there is no session, so a null session gets the JSON type.
      int conversion = 0;
      if (as != null) {
        conversion = as.getDefaultProperties().getInteger("jsontype");
      }
      // jsontype 1 gives LongVarChar, 2 gives VarChar, and any other value, such as 0 or 3, gives
      // the JSON type.
      switch (conversion) {
        case 1:
          return lookup(DataType.LongVarChar.name());
        case 2:
          return lookup(DataType.VarChar.name());
        default:
          return lookup(JSON_TYPE_NAME);
      }
    }
}
