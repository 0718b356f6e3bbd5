/*
 * Holds one binary column value as a byte array plus an SQL-null flag. It exchanges the value with
 * the engine as a null flag, followed by the bytes only when the value is not null. getString
 * hex-encodes the bytes once and keeps that text in the inherited cache until clearValue or
 * readValue drops it.
 */
package dratalix.jdbc.autorestbase;

import java.sql.SQLException;

import dratalix.autorestphoenix.api.type.BinaryCodec;
import dratalix.autorestphoenix.sql.types.BinaryValue;

/**
 * A binary value; its text is the hexadecimal form of the bytes.
 */
public class BinaryAttribute extends Attribute
{
   protected byte[] value;

   /** Sets the value to SQL null. */
   public void clearValue()
   {
      isNull = true;
      value = null;
      cacheValid = false;
      cachedValue = null;
   }

   @Override
   public Object getObject() throws SQLException
   {
      return isNull ? null : value;
   }

   @Override
   public String getString() throws SQLException
   {
      if (isNull)
         return null;
      // The hex text is built only on the first request after the value last changed, and later
      // calls return the cached string.
      if (!cacheValid) {
         cachedValue = BinaryCodec.encodeHex(new BinaryValue(value));
         cacheValid = true;
      }
      return (String) cachedValue;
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
      value = isNull ? null : in.readBytes();
      cacheValid = false;
      cachedValue = null;
   }

   @Override
   public void copyFrom(Attribute attribute) throws SQLException
   {
      super.copyFrom(attribute);
      value = isNull ? null : (byte[]) attribute.getObject();
   }
}
