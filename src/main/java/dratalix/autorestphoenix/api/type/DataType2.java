package dratalix.autorestphoenix.api.type;

import dratalix.autorestphoenix.convert.BinaryConverter;
import dratalix.autorestphoenix.convert.BooleanConverter;
import dratalix.autorestphoenix.convert.Converter;
import dratalix.autorestphoenix.convert.DateConverter;
import dratalix.autorestphoenix.convert.DecimalConverter;
import dratalix.autorestphoenix.convert.DoubleConverter;
import dratalix.autorestphoenix.convert.GuidConverter;
import dratalix.autorestphoenix.convert.IntegerConverter;
import dratalix.autorestphoenix.convert.LongConverter;
import dratalix.autorestphoenix.convert.ObjectConverter;
import dratalix.autorestphoenix.convert.StringConverter;
import dratalix.autorestphoenix.convert.TimeConverter;
import dratalix.autorestphoenix.convert.TimestampConverter;

/**
 * The SQL type of one column: a type of the dialect's type map (DataType3), possibly with the
 * column's own size and scale.
 */
public class DataType2
{
   protected final DataType3<?> typeMap;
   private final TypeInfo info;

   public DataType2(DataType3<?> typeMap, TypeInfo info)
   {
      this.typeMap = typeMap;
      this.info = info;
   }

   public TypeInfo getTypeInfo()
   {
      return info;
   }

   public DataType getDataType()
   {
      return info.getDataType();
   }

   /** The JDBC type code (java.sql.Types). */
   public int getTypeCode()
   {
      return info.getTypeCode();
   }

   public int getPrecision()
   {
      return info.getSize();
   }

   public int getScale()
   {
      return info.getScale();
   }

   /** The scale range of exact numbers: 0 to the precision; null for the other types. */
   public Integer getMinimumScale()
   {
      return getKind() == 2 ? Integer.valueOf(0) : null;
   }

   public Integer getMaximumScale()
   {
      return getKind() == 2 ? Integer.valueOf(getPrecision()) : null;
   }

   /**
    * How a column sizes the type: 1 by a width (character and binary types), 2 by precision and
    * scale (exact numbers), 0 not at all.
    */
   public int getKind()
   {
      char code = getDataType().typeCode();
      if (code == 'c' || code == 'x')
         return 1;
      return getDataType() == DataType.Decimal || getDataType() == DataType.Numeric ? 2 : 0;
   }

   public boolean isNumeric()
   {
      return getDataType().typeCode() == 'n';
   }

   public boolean isBoolean()
   {
      return getDataType().typeCode() == 'b';
   }

   public boolean isDate()
   {
      return getDataType() == DataType.Date;
   }

   public boolean isTimestamp()
   {
      return getDataType() == DataType.Timestamp || getDataType() == DataType.TimestampWithTimeZone;
   }

   public boolean isTimeZoned()
   {
      return getDataType() == DataType.TimeWithTimeZone || getDataType() == DataType.TimestampWithTimeZone;
   }

   /** The converter that reads a response value as this type; the type map's own if it set one. */
   public Converter<?> getConverter()
   {
      if (info.converter != null)
         return info.converter;
      switch (getDataType()) {
      case Boolean: case Bit: case Simple: return BooleanConverter.getInstance();
      case TinyInt: case SmallInt: case Integer: case Position: return IntegerConverter.getInstance();
      case BigInt: return LongConverter.getInstance();
      case Real: case Float: case Double: return DoubleConverter.getInstance();
      case Decimal: case Numeric: return DecimalConverter.getInstance();
      case Binary: case VarBinary: case LongVarBinary: case Blob: return BinaryConverter.getInstance();
      case GUID: return GuidConverter.getInstance();
      case Date: return DateConverter.getInstance();
      case Time: case TimeWithTimeZone: return TimeConverter.getInstance();
      case Timestamp: case TimestampWithTimeZone: return TimestampConverter.getInstance();
      default: return getDataType().typeCode() == 'c' ? StringConverter.getInstance() : ObjectConverter.getInstance();
      }
   }

   /** A formatting text without surrounding blanks; null when empty. */
   public static String normalizeFormatting(String formatting)
   {
      if (formatting == null || formatting.trim().isEmpty())
         return null;
      return formatting.trim();
   }
}
