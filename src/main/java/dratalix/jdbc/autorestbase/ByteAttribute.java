package dratalix.jdbc.autorestbase;

import java.sql.SQLException;

/**
 * A one-byte value.
 */
public class ByteAttribute extends Attribute
{
   protected byte value;

   public ByteAttribute(BaseConnection connection, int type)
   {
      this.connection = connection;
      this.type = type;
   }

   /** Sets the value to SQL null. */
   public void clearValue()
   {
      isNull = true;
      value = 0;
   }

   @Override
   public Object getObject() throws SQLException
   {
      return isNull ? null : Byte.valueOf(value);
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
         value = (byte) in.readInt();
   }

   @Override
   public void copyFrom(Attribute attribute) throws SQLException
   {
      super.copyFrom(attribute);
      if (!isNull)
         value = ((Number) attribute.getObject()).byteValue();
   }
}
