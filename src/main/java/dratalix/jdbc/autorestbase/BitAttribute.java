/*
 * Holds one BIT value as a boolean with an SQL-null flag. setValue converts Boolean, numeric or
 * text input, and the value is sent to the engine as a null flag followed, when set, by the
 * boolean.
 */
package dratalix.jdbc.autorestbase;

import java.sql.SQLException;

/**
 * A BIT value: set from a Boolean, a number (non-zero is true) or text ("true" or "1").
 */
public class BitAttribute extends Attribute
{
   protected boolean value;

   public void setValue(int sourceType, Object x) throws SQLException
   {
      // A null x only marks the attribute null and leaves the old boolean in place. Numbers are
      // compared through doubleValue, so 0.5 is true; text is trimmed, so " TRUE " is true while
      // "yes" is false.
      isNull = x == null;
      if (x instanceof Boolean)
         value = (Boolean) x;
      else if (x instanceof Number)
         value = ((Number) x).doubleValue() != 0;
      else if (x != null)
         value = "true".equalsIgnoreCase(x.toString().trim()) || "1".equals(x.toString().trim());
   }

   @Override
   public Object getObject() throws SQLException
   {
      return isNull ? null : Boolean.valueOf(value);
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
         value = in.readBoolean();
   }

   @Override
   public void copyFrom(Attribute attribute) throws SQLException
   {
      super.copyFrom(attribute);
      if (!isNull)
         setValue(0, attribute.getObject());
   }
}
