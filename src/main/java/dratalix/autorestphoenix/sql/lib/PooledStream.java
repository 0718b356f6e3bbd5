package dratalix.autorestphoenix.sql.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A reusable byte buffer: written through getOutputStream, read back through getInputStream.
 */
public class PooledStream extends ByteArrayOutputStream
{
  PooledStream(int bufferSize)
  {
    super(bufferSize);
  }

  public OutputStream getOutputStream()
  {
    return this;
  }

  public InputStream getInputStream()
  {
    return new ByteArrayInputStream(this.buf, 0, this.count);
  }

  /** The buffer itself; the first size() bytes are the content. */
  public byte[] getBytes()
  {
    return this.buf;
  }

  /** Replaces the content with all of in and returns a stream over it. */
  public InputStream wrap(InputStream in) throws IOException
  {
    reset();
    byte[] chunk = new byte[8192];
    for (int n; (n = in.read(chunk)) > 0;)
      write(chunk, 0, n);
    return getInputStream();
  }
}
