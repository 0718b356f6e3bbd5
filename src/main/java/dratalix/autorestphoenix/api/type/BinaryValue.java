package dratalix.autorestphoenix.api.type;

/**
 * A binary value; sql.types.BinaryValue is its implementation, made by TemporalFactory.
 */
public interface BinaryValue
{
   byte[] getBytes();

   long getLength();
}
