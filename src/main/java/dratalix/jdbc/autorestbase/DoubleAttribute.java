/*
 * Holds one DOUBLE value with an SQL-null flag. setValue converts numbers or text, and the value
 * crosses the wire as a null flag followed, only when not null, by the double.
 */
package dratalix.jdbc.autorestbase;

import java.sql.SQLException;

/**
 * A DOUBLE value: set from a number or its text.
 */
public class DoubleAttribute extends Attribute
{
   protected double value;

   public DoubleAttribute(BaseConnection connection, int type)
   {
      this.connection = connection;
      this.type = type;
   }

   /**
    * Text is trimmed and parsed by Double.parseDouble, so " 2.5 " gives 2.5 and unparsable text
    * throws NumberFormatException. A completed call clears the cached value.
    */
   public void setValue(int sourceType, Object x) throws SQLException
   {
      isNull = x == null;
      if (x instanceof Number)
         value = ((Number) x).doubleValue();
      else if (x != null)
         value = Double.parseDouble(x.toString().trim());
      cacheValid = false;
      cachedValue = null;
   }

   @Override
   public Object getObject() throws SQLException
   {
      return isNull ? null : Double.valueOf(value);
   }

   @Override
   public void writeValue(ParameterWriter out) throws SQLException
   {
      out.write(isNull);
      if (!isNull)
         out.write(value);
   }

   @Override
   public void readValue(ValueReader in) throws SQLException
   {
      isNull = in.readBoolean();
      if (!isNull)
         value = in.readDouble();
      cacheValid = false;
      cachedValue = null;
   }

   @Override
   public void copyFrom(Attribute attribute) throws SQLException
   {
      super.copyFrom(attribute);
      if (!isNull)
         setValue(0, attribute.getObject());
   }
}
