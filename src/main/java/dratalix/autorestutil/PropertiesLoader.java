package dratalix.autorestutil;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

/**
 *
 * Loads a properties file from a resource 
 *
 */
public class PropertiesLoader
{
   /**
    * Private and never read; it only carries the revision text.
    */
   @SuppressWarnings("unused")
   private static String footprint = "$Revision: #2 $";

   private Class ownerClass;

   private String resourceName;

   private InputStream stream;

   /**
    * Construct a resource loader with the resource to load.
    * @param ownerClass The class whose package holds the resource. 
    * @param resourceName The resource name, not qualified by a package name. 
    */
   public PropertiesLoader(Class ownerClass, String resourceName)
   {
      this.ownerClass = ownerClass;
      this.resourceName = resourceName;
   }

   /**
    * Loads the properties from the resource.
    * 
    * @return The loaded properties.
    * @throws ConfigurationException If the resource is missing or cannot be read.
    */
   public Properties loadProperties() throws ConfigurationException
   {
      // A missing resource, a read failure and a lookup failure all raise code 1028 with the
      // package-qualified resource name. The stream is closed in every case, and close errors are
      // ignored.
      InputStream is = null;
      try
      {
         is = openStream();
         if (is == null)
         {
            throw new ConfigurationException(1028,
                  ownerClass.getPackage().getName() + "." + resourceName);
         }
         Properties properties = new Properties();
         properties.load(is);
         return properties;
      }
      catch (IOException e)
      {
         throw new ConfigurationException(1028,
               ownerClass.getPackage().getName() + "." + resourceName);
      }
      catch (PrivilegedActionException e)
      {
         throw new ConfigurationException(1028,
               ownerClass.getPackage().getName() + "." + resourceName);
      }
      finally
      {
         if (is != null) try {
            is.close();
         } catch (IOException e) {}
      }
   }

   /**
    * Synchronized because the privileged action hands its result back through the shared stream
    * field. The lookup runs with this code's own permissions rather than those of its callers.
    */
   public synchronized InputStream openStream() throws PrivilegedActionException
   {
      AccessController.doPrivileged(new PrivilegedExceptionAction() {
         public Object run()
         {
            stream = ResourceLoader.openResource(ownerClass, resourceName);
            return null;
         }
      });
      return stream;
   }

}
