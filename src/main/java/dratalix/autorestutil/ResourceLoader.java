package dratalix.autorestutil;

import java.io.InputStream;

/**
 * Opens a resource that lies in the package of a class.
 */
public final class ResourceLoader
{
   private ResourceLoader()
   {
   }

   /**
    * @param ownerClass The class whose package holds the resource.
    * @param resourceName The resource name, not qualified by a package name.
    * @return The stream, or null when there is no such resource.
    */
   public static InputStream openResource(Class ownerClass, String resourceName)
   {
      return ownerClass.getResourceAsStream(resourceName);
   }
}
