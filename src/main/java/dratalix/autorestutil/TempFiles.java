package dratalix.autorestutil;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files of the driver, in java.io.tmpdir, removed at the latest when the JVM exits.
 */
public final class TempFiles
{
   private TempFiles()
   {
   }

   public static File createTempFile(String prefix) throws IOException
   {
      File f = File.createTempFile(prefix, ".tmp");
      f.deleteOnExit();
      return f;
   }
}
