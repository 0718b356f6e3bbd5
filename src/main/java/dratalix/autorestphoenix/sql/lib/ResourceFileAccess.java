/*
 * Serves read-only files from the classpath: lookups try this class's getResource first, then the
 * thread's context class loader. Opening an output stream or a committer throws IOException, while
 * delete, rename and sync change nothing, and delete still reports true.
 */
package dratalix.autorestphoenix.sql.lib;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ResourceFileAccess implements FileAccess
  {
  /**
   * One shared instance is enough because the class holds no state.
   */
  private static ResourceFileAccess INSTANCE = new ResourceFileAccess();

  public static ResourceFileAccess getInstance()
    {
    return INSTANCE;
    }
  
  @Override
  public boolean exists(final String name)
    {
    URL url = null;
    try
      {
      // Class.getResource reads names without a leading slash relative to this class's package and
      // names with one from the classpath root; the context loader treats names as root-relative.
      url = this.getClass().getResource(name);
      if (url == null)
        {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null)
          url = loader.getResource(name);
        }
      }
    catch (final Throwable e)
      {
      }
    
    return (url != null);
    }

  @Override
  public InputStream openInputStream(final String name) throws IOException
    {
    InputStream result = null;
    try
      {
      result = this.getClass().getResourceAsStream(name);
      if (result == null)
        {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null)
          result = loader.getResourceAsStream(name);
        }
      }
    catch (final Throwable e)
      {
      }
    finally
      {
      // Throwing in finally turns a missing resource, or a lookup error swallowed above, into
      // FileNotFoundException.
      if (result == null)
        throw new FileNotFoundException(name);
      }
    
    return (result);
    }

  @Override
  public void sync(final String name)
    {
    }

  @Override
  public boolean delete(final String name)
    {
    return (true);
    }

  @Override
  public void rename(final String fromName,final String toName)
    {
    }

  @Override
  public OutputStream openOutputStream(final String name,final boolean reopen) throws IOException
    {
    throw new IOException();
    }

  @Override
  public Committer createCommitter(final OutputStream stream) throws IOException
    {
    throw new IOException();
    }

  @Override
  public long lastModified(final String name)
    {
    // Resources have no modification time here, so 0 is returned.
    return (0L);
    }

  @Override
  public String canonicalName(final String name) throws IOException
    {
    return (name);
    }

  @Override
  public boolean isReadOnly()
    {
    return (true);
    }

  @Override
  public boolean supportsBlobs()
    {
    return (false);
    }

  @Override
  public boolean isLocal()
    {
    return (false);
    }
  }
