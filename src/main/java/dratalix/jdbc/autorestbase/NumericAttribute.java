package dratalix.jdbc.autorestbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A number held as a double: set from a number or its text; whole numbers print without a
 * fraction.
 */
public class NumericAttribute extends Attribute
{
   protected double value;

   public NumericAttribute(BaseConnection connection, int type)
   {
      this.connection = connection;
      this.type = type;
   }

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
   public String getString(int maxLength, ErrorFactory errorFactory) throws SQLException
   {
      if (isNull)
         return null;
      if (!cacheValid) {
         cachedValue = value == Math.rint(value) && Math.abs(value) < 1e15
               ? BigDecimal.valueOf(value).toBigInteger().toString() : Double.toString(value);
         cacheValid = true;
      }
      String text = (String) cachedValue;
      return maxLength == -1 || text.length() <= maxLength ? text : text.substring(0, maxLength);
   }

   @Override
   public String getString() throws SQLException
   {
      return getString(-1, null);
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
         setValue(0, attribute instanceof NumericAttribute ? (Object) ((NumericAttribute) attribute).value : attribute.getObject());
   }
}
