/*
 * Holds one INTEGER value with an SQL-null flag. setValue converts numbers, booleans or text, and
 * the value is exchanged with the engine as a null flag followed, when not null, by an int written
 * through writeInt.
 */
package dratalix.jdbc.autorestbase;

import java.sql.SQLException;

/**
 * An INTEGER value: set from a number or its text.
 */
public class IntAttribute extends Attribute
{
   protected int value;

   public IntAttribute(BaseConnection connection, int type)
   {
      this.connection = connection;
      this.type = type;
   }

   /**
    * Numbers go through intValue, so 3.9 becomes 3 and a long outside the int range wraps. A
    * Boolean maps to 1 or 0. Text is trimmed and parsed by Integer.parseInt, so "3.0" throws
    * NumberFormatException.
    */
   public void setValue(int sourceType, Object x) throws SQLException
   {
      isNull = x == null;
      if (x instanceof Number)
         value = ((Number) x).intValue();
      else if (x instanceof Boolean)
         value = (Boolean) x ? 1 : 0;
      else if (x != null)
         value = Integer.parseInt(x.toString().trim());
      cacheValid = false;
      cachedValue = null;
   }

   @Override
   public Object getObject() throws SQLException
   {
      return isNull ? null : Integer.valueOf(value);
   }

   @Override
   public void writeValue(ParameterWriter out) throws SQLException
   {
      out.write(isNull);
      if (!isNull)
         out.writeInt(value);
   }

   @Override
   public void readValue(ValueReader in) throws SQLException
   {
      isNull = in.readBoolean();
      if (!isNull)
         value = in.readInt();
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
