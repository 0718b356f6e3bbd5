/*
 * Keeps files as byte arrays in a HashMap keyed by exact name, with no root path handling. A write
 * goes to a ByteArrayOutputStream that stores a new entry stamped with the current time only on
 * close, replacing any earlier entry of that name. Reads get a stream over the stored array.
 */
package dratalix.autorestphoenix.sql.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MemoryFileAccess implements FileAccess
  {
  /**
   * Shared by reference with every MemoryOutputStream opened on this instance, which puts into it
   * on close.
   */
  private Map<String,MemoryEntry> entries = new HashMap<String,MemoryEntry>();

  public static MemoryFileAccess create()
    {
    return new MemoryFileAccess();
    }

  @Override
  public InputStream openInputStream(final String name) throws IOException
    {
    final MemoryEntry entry = this.entries.get(name);
    if (entry == null)
      throw new FileNotFoundException(name);
    // A later close replaces the entry with a new array, so an open reader keeps the bytes it
    // started with.
    return new ByteArrayInputStream(entry.data);
    }

  @Override
  public OutputStream openOutputStream(final String name,final boolean reopen) throws IOException
    {
    return new MemoryOutputStream(this,name);
    }

  @Override
  public boolean exists(final String name)
    {
    return (this.entries.containsKey(name));
    }

  @Override
  public void sync(final String name)
    {
    }

  @Override
  public boolean delete(final String name)
    {
    return (this.entries.remove(name) != null);
    }

  /**
   * A missing fromName changes nothing; an existing toName entry is overwritten.
   */
  @Override
  public void rename(final String fromName,final String toName)
    {
    final MemoryEntry entry = this.entries.get(fromName);
    this.entries.remove(fromName);
    if (entry != null)
      this.entries.put(toName,entry);
    }

  @Override
  public long lastModified(final String name)
    {
    final MemoryEntry entry = this.entries.get(name);
    // Missing names report 0.
    return (entry == null ? 0 : entry.timestamp);
    }

  @Override
  public Committer createCommitter(final OutputStream stream) throws IOException
    {
    return new Committer()
      {
      @Override public void commit() throws IOException
        {
        }
      };
    }

  @Override public String canonicalName(final String name) throws IOException
    {
    return name;
    }

  @Override public boolean isReadOnly()
    {
    return (false);
    }

  @Override public boolean supportsBlobs()
    {
    return (false);
    }

  @Override public boolean isLocal()
    {
    return (true);
    }

  private static class MemoryOutputStream extends ByteArrayOutputStream
    {
    private final Map<String,MemoryEntry> entries;
    private final String name;

    private MemoryOutputStream(final MemoryFileAccess owner,final String name)
      {
      super();
      this.entries = owner.entries;
      this.name = name;
      }

    /**
     * Each close stores a fresh copy of everything written so far; a second close stores it again
     * with a new timestamp.
     */
    @Override public void close() throws IOException
      {
      this.entries.put(this.name,new MemoryEntry(this.toByteArray()));
      super.close();
      }
    }

  private static class MemoryEntry
    {
    private byte[] data;
    private long timestamp;

    public MemoryEntry(final byte[] data)
      {
      this.data = data;
      this.timestamp = System.currentTimeMillis();
      }
    }
  }
