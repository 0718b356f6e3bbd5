package dratalix.autorestphoenix.sql.types;

/**
 * An immutable array of bytes: the runtime form of every binary and GUID value.
 */
public class BinaryValue implements dratalix.autorestphoenix.api.type.BinaryValue
{
   private final byte[] bytes;

   public BinaryValue(byte[] bytes)
   {
      this.bytes = bytes;
   }

   @Override
   public byte[] getBytes()
   {
      return bytes;
   }

   @Override
   public long getLength()
   {
      return bytes.length;
   }

   @Override
   public String toString()
   {
      return dratalix.autorestphoenix.api.type.BinaryCodec.encodeHex(this);
   }
}
