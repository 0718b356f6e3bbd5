package dratalix.autorestutil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Random object factory which allows to choose the kind of random object
 * at runtime.
 */
public class RandomFactory
{
   /**
    * Creates a random object.  A java.util.Random instance is created only
    * when "RANDOM" is requested; otherwise a java.security.SecureRandom is
    * returned.
    * 
    * @param algorithm "SECURERANDOM" or null for a secure random object,
    * "RANDOM" for a plain java.util.Random.  Any other string yields the
    * default secure random object.
    * @param provider The optional SecureRandom algorithm name.  If null or not
    * available, the default implementation is used.
    * @return The nonnull random object. 
    */
   public static Random createRandom(String algorithm, String provider)
   {
      // impl stays null if the named SecureRandom algorithm is unavailable. It is also null for
      // any algorithm string other than the two recognised ones.
      Random impl = null; 
      if (algorithm == null || algorithm.equalsIgnoreCase("SECURERANDOM"))
      {
         if (provider == null)
            impl = new SecureRandom();
         else
         {
            try
            {
               // The provider argument is passed as a SecureRandom algorithm name, not as a
               // security provider.
               impl = SecureRandom.getInstance(provider);
            }
            catch (NoSuchAlgorithmException e)
            {
               // Use default
            }
         }
      }  
      else if (algorithm.equalsIgnoreCase("RANDOM"))
         impl = new Random();
      // Guarantees a non-null result by falling back to the default SecureRandom.
      if (impl == null) 
         impl = new SecureRandom();
      return impl;
   }

}
