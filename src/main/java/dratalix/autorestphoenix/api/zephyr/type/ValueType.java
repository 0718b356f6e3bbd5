package dratalix.autorestphoenix.api.zephyr.type;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.UUID;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.type.Base64Encoder;
import dratalix.autorestphoenix.api.type.BinaryValue;
import dratalix.autorestphoenix.api.type.DataType2;
import dratalix.autorestphoenix.api.type.DataType3;
import dratalix.autorestphoenix.api.type.GuidFormatter;
import dratalix.autorestphoenix.api.type.TemporalFactory;
import dratalix.autorestphoenix.api.type.TimeValue;
import dratalix.autorestphoenix.api.type.TypeInfo;
import dratalix.autorestphoenix.api.type.ValueConverter;

/**
 * The column type of a Zephyr table: it writes a value as the text of a request and reads the
 * text of a response back as a value of its type.
 */
public class ValueType extends DataType2
{
   public ValueType(DataType3<?> typeMap, TypeInfo info)
   {
      super(typeMap, info);
   }

   /** The request text of a value: ISO dates and times, GUID text, Base64 bytes, plain decimals. */
   public Object format(Object value, ColumnDefinition column, AbstractSession session)
   {
      if (value instanceof BinaryValue)
         return isGuid() ? GuidFormatter.format(((BinaryValue) value).getBytes()) : Base64Encoder.encode(((BinaryValue) value).getBytes());
      if (value instanceof BigDecimal)
         return ((BigDecimal) value).toPlainString();
      return String.valueOf(value);
   }

   private boolean isGuid()
   {
      return getDataType() == dratalix.autorestphoenix.api.type.DataType.GUID;
   }

   /** The value of response text; text that does not parse as the type throws IllegalArgumentException. */
   public Object decode(String text, ColumnDefinition column, AbstractSession session)
   {
      String value = text.trim();
      try {
         switch (getDataType()) {
         case Boolean: case Bit: case Simple: return Boolean.valueOf("true".equalsIgnoreCase(value) || "1".equals(value));
         case TinyInt: case SmallInt: case Integer: case Position: return java.lang.Integer.valueOf(value);
         case BigInt: return Long.valueOf(value);
         case Real: case Float: case Double: return java.lang.Double.valueOf(value);
         case Decimal: case Numeric: return new BigDecimal(value);
         case Date: case Timestamp: case TimestampWithTimeZone: return DateLiteralParser.parse(value, column);
         case Time: case TimeWithTimeZone: return TimeParser.parse(value, column);
         case GUID: return TemporalFactory.fromUuid(UUID.fromString(value));
         case Binary: case VarBinary: case LongVarBinary: case Blob: return TemporalFactory.ofBinary(Base64Encoder.decode(value));
         default: return text;
         }
      }
      catch (ParseException e) {
         throw new IllegalArgumentException(e.getMessage(), e);
      }
   }

   /**
    * The value of a keyed column, whose text counts from the key: a number is added to the key, a
    * time of day is placed on the day of the key (epoch milliseconds).
    */
   public Object decode(String text, long key, ColumnDefinition column, AbstractSession session)
   {
      Object value = decode(text, column, session);
      if (value instanceof Number && !(value instanceof BigDecimal))
         return key + ((Number) value).longValue();
      if (value instanceof TimeValue) {
         TimeValue time = (TimeValue) value;
         return TemporalFactory.fromMillis(Math.floorDiv(key, 86400000L) * 86400000L + ValueConverter.toMillis(time), time.getNanos() % 1000000, time.getScale());
      }
      return value;
   }
}
