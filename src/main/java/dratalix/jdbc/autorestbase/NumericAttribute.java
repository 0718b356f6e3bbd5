package dratalix.jdbc.autorestbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A number held as a double: set from a number or its text; whole numbers print without a
 * fraction.
 */
public class NumericAttribute extends DoubleAttribute
{
   public NumericAttribute(BaseConnection connection, int type)
   {
      super(connection, type);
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
}
