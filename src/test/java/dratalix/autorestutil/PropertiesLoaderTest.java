/*
 * Tests PropertiesLoader with a resource that exists beside the test class and one that does not.
 */
package dratalix.autorestutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PropertiesLoaderTest
{
   @Test
   void loadsTheResourceBesideTheClass() throws Exception
   {
      // The sample.properties resource in this package is expected to set buildid to 42.
      assertEquals("42", new PropertiesLoader(PropertiesLoaderTest.class, "sample.properties")
            .loadProperties().getProperty("buildid"));
   }

   @Test
   void missingResourceRaises1028WithTheQualifiedName()
   {
      ConfigurationException e = assertThrows(ConfigurationException.class,
            () -> new PropertiesLoader(PropertiesLoaderTest.class, "absent.properties").loadProperties());
      assertEquals(1028, e.getErrorCode());
      // The message joins the package name and the resource name with a dot.
      assertEquals("dratalix.autorestutil.absent.properties", e.getMessage());
   }
}
