package dratalix.jdbc.autorestbase;

import java.sql.SQLException;

/**
 * A TINYINT or SMALLINT value: an int narrowed to a short.
 */
public class ShortAttribute extends IntAttribute
{
   public ShortAttribute()
   {
      super(null, 0);
   }

   @Override
   public void setValue(int sourceType, Object x) throws SQLException
   {
      super.setValue(sourceType, x);
      value = (short) value;
   }
}
