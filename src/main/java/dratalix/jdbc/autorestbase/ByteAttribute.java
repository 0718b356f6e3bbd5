package dratalix.jdbc.autorestbase;

/**
 * A one-byte value, held as an int.
 */
public class ByteAttribute extends IntAttribute
{
   public ByteAttribute(BaseConnection connection, int type)
   {
      super(connection, type);
   }

   /** Sets the value to SQL null. */
   public void clearValue()
   {
      isNull = true;
      value = 0;
      cacheValid = false;
      cachedValue = null;
   }
}
