package dratalix.autorestphoenix.api.type;

import java.sql.Types;

import dratalix.autorestphoenix.convert.Converter;

/**
 * One SQL type as a dialect's type map registers it (name, value type, JDBC type code, size and
 * scale), or a sized copy of one made for a column. Its getters give the columns of the driver's
 * type listing.
 */
public class TypeInfo
{
   final int ordinal;
   final String name;
   final String label;
   final DataType dataType;
   final int sqlType;
   final int sourceType;
   final long size;
   final int scale;
   final Integer displayWidth;
   final CharTypeOptions charOptions;
   final Converter<?> converter;
   boolean json;

   TypeInfo(int ordinal, String name, String label, DataType dataType, int sqlType, int sourceType, long size, int scale,
         Integer displayWidth, CharTypeOptions charOptions, Converter<?> converter)
   {
      this.ordinal = ordinal;
      this.name = name;
      this.label = label;
      this.dataType = dataType;
      this.sqlType = sqlType;
      this.sourceType = sourceType;
      this.size = size;
      this.scale = scale;
      this.displayWidth = displayWidth;
      this.charOptions = charOptions;
      this.converter = converter;
   }

   /** A copy of this type with another size and scale. */
   TypeInfo resize(int sourceType, long size, int scale, Converter<?> converter)
   {
      TypeInfo copy = new TypeInfo(ordinal, name, label, dataType, sqlType, sourceType, size, scale, null, charOptions,
            converter != null ? converter : this.converter);
      copy.json = json;
      return copy;
   }

   /** Marks the type as holding JSON text. */
   public void setJson(boolean json)
   {
      this.json = json;
   }

   public boolean isJson()
   {
      return json;
   }

   public String getName()
   {
      return name;
   }

   /** The type's name as the service knows it; the name when none was given. */
   public String getLabel()
   {
      return label != null ? label : name;
   }

   public DataType getDataType()
   {
      return dataType;
   }

   /** The JDBC type code (java.sql.Types). */
   public int getTypeCode()
   {
      return sqlType;
   }

   /** Precision of numbers and date/times, length of character and binary values. */
   public int getSize()
   {
      return (int) Math.min(size, Integer.MAX_VALUE);
   }

   public int getScale()
   {
      return scale;
   }

   /** Characters needed to show a value. */
   public Integer getDisplayWidth()
   {
      if (displayWidth != null)
         return displayWidth;
      switch (dataType.typeCode()) {
      case 'n': return getSize() + (scale > 0 ? 2 : 1);
      case 'x': return (int) Math.min(size * 2, Integer.MAX_VALUE);
      case 'g': return 36;
      default: return getSize();
      }
   }

   /** Any value of a response may be missing, so every type takes null. */
   public boolean isNullable()
   {
      return true;
   }

   /** False for numbers (all are signed), null for the other types. */
   public Boolean isUnsigned()
   {
      return dataType.typeCode() == 'n' ? Boolean.FALSE : null;
   }

   /** Long character and binary values cannot be compared in a WHERE clause. */
   public Boolean isSearchable()
   {
      return !(sqlType == Types.LONGVARCHAR || sqlType == Types.LONGVARBINARY || sqlType == Types.CLOB || sqlType == Types.BLOB);
   }

   /** JSON text comes from nested content and is not written back as a value. */
   public Boolean isWritable()
   {
      return !json;
   }

   /** 2 for the binary floating types, 10 for the other numbers, null otherwise. */
   public Integer getPrecisionRadix()
   {
      if (dataType.typeCode() != 'n')
         return null;
      return sqlType == Types.REAL || sqlType == Types.FLOAT || sqlType == Types.DOUBLE ? 2 : 10;
   }

   /** The most bytes a character value takes; the length for binary values. */
   public Integer getCharOctetLength()
   {
      if (dataType.typeCode() == 'c')
         return (int) Math.min(size * (charOptions != null ? charOptions.getMaxBytesPerChar() : 1), Integer.MAX_VALUE);
      return dataType.typeCode() == 'x' ? getSize() : null;
   }

   /** The position of the type in its type map. */
   public Integer getOrdinal()
   {
      return ordinal;
   }

   public Integer getSourceDataType()
   {
      return sourceType;
   }
}
