/*
 * Keeps the engine's files as plain files at the names given, making parent folders on write,
 * replacing targets on rename and forcing data to disk on sync and commit. I/O failures in sync
 * and rename come out as SqlAccessException.
 */
package dratalix.autorestphoenix.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import dratalix.autorestphoenix.sql.lib.FileAccess;

/**
 * Keeps the engine's files in the local file system, under the names the engine gives (paths
 * built from the schema map location).
 */
public class LocalFileAccess implements FileAccess
{
   @Override
   public InputStream openInputStream(String name) throws IOException
   {
      return new FileInputStream(name);
   }

   @Override
   public OutputStream openOutputStream(String name, boolean reopen) throws IOException
   {
      File f = new File(name);
      // Parent folders are made first so a file in a folder that does not exist yet can still be
      // opened; a bare name has no parent and is left alone.
      if (f.getParentFile() != null)
         f.getParentFile().mkdirs();
      // When reopen is true the bytes go on the end of an existing file; when false the file is
      // cut to empty.
      return new FileOutputStream(f, reopen);
   }

   @Override
   public boolean exists(String name)
   {
      return new File(name).exists();
   }

   @Override
   public void sync(String name)
   {
      // Opening for WRITE without CREATE fails on a missing file, and that failure becomes a
      // SqlAccessException; force(true) also writes the file's metadata.
      try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(new File(name).toPath(), java.nio.file.StandardOpenOption.WRITE))
      {
         ch.force(true);
      }
      catch (IOException e)
      {
         throw new SqlAccessException(e.getMessage(), e);
      }
   }

   @Override
   public boolean delete(String name)
   {
      return new File(name).delete();
   }

   @Override
   public void rename(String fromName, String toName)
   {
      try
      {
         Files.move(new File(fromName).toPath(), new File(toName).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      catch (IOException e)
      {
         throw new SqlAccessException(e.getMessage(), e);
      }
   }

   @Override
   public long lastModified(String name)
   {
      return new File(name).lastModified();
   }

   @Override
   public Committer createCommitter(OutputStream stream) throws IOException
   {
      // The committer flushes buffered bytes, then syncs the descriptor only for a
      // FileOutputStream; any other stream gets only the flush.
      return () -> {
         stream.flush();
         if (stream instanceof FileOutputStream)
            ((FileOutputStream) stream).getFD().sync();
      };
   }

   @Override
   public String canonicalName(String name) throws IOException
   {
      return new File(name).getCanonicalPath();
   }

   @Override
   public boolean isReadOnly()
   {
      return false;
   }

   @Override
   public boolean supportsBlobs()
   {
      return false;
   }

   @Override
   public boolean isLocal()
   {
      return true;
   }
}
