package dratalix.jdbc.autorestbase;

import java.sql.SQLException;

/**
 * A TINYINT or SMALLINT value: set from a number or its text.
 */
public class ShortAttribute extends Attribute
{
   protected short value;

   public void setValue(int sourceType, Object x) throws SQLException
   {
      isNull = x == null;
      if (x instanceof Number)
         value = ((Number) x).shortValue();
      else if (x instanceof Boolean)
         value = (short) ((Boolean) x ? 1 : 0);
      else if (x != null)
         value = Short.parseShort(x.toString().trim());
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
         value = (short) in.readInt();
   }

   @Override
   public void copyFrom(Attribute attribute) throws SQLException
   {
      super.copyFrom(attribute);
      if (!isNull)
         setValue(0, attribute.getObject());
   }
}
