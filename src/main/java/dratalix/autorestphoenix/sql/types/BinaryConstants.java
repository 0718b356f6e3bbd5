package dratalix.autorestphoenix.sql.types;

/**
 * The one-byte binary forms of the booleans.
 */
public final class BinaryConstants
{
   public static final BinaryValue TRUE = new BinaryValue(new byte[] { 1 });
   public static final BinaryValue FALSE = new BinaryValue(new byte[] { 0 });

   private BinaryConstants()
   {
   }
}
