package dratalix.autorestphoenix.sql.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the engine keeps its files (config, map, native cache): names are flat keys of the
 * store behind the implementation.
 */
public interface FileAccess
{
  /**
   * Makes what was written to a stream final.
   */
  interface Committer
  {
    void commit() throws IOException;
  }

  InputStream openInputStream(String name) throws IOException;

  /** The content appears under name when the stream is closed; reopen keeps it atomic. */
  OutputStream openOutputStream(String name, boolean reopen) throws IOException;

  boolean exists(String name);

  void sync(String name);

  boolean delete(String name);

  void rename(String fromName, String toName);

  long lastModified(String name);

  Committer createCommitter(OutputStream stream) throws IOException;

  String canonicalName(String name) throws IOException;

  boolean isReadOnly();

  boolean supportsBlobs();

  boolean isLocal();

  /**
   * Whether names are paths of a directory tree this access can create. The stores of this
   * package keep flat names (in memory, in a database table, in class-path resources); an access
   * to a file system overrides this.
   */
  default boolean canCreateDirs()
  {
    return false;
  }
}
