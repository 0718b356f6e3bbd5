/*
 * Hands out byte buffers, taking an idle one before allocating a new one of bufferSize; both
 * methods lock the pool, so threads may share it.
 */
package dratalix.autorestphoenix.sql.lib;

import java.util.ArrayDeque;

/**
 * Keeps up to size released buffers for reuse.
 */
public class StreamPool
{
  private final int size;
  private final int bufferSize;
  private final ArrayDeque<PooledStream> idle = new ArrayDeque<PooledStream>();

  public StreamPool(int size, int bufferSize)
  {
    this.size = size;
    this.bufferSize = bufferSize;
  }

  public synchronized PooledStream acquire()
  {
    PooledStream s = this.idle.poll();
    return s == null ? new PooledStream(this.bufferSize) : s;
  }

  public synchronized void release(PooledStream stream)
  {
    stream.reset();
    // With size idle buffers already kept, the released buffer is simply dropped.
    if (this.idle.size() < this.size)
      this.idle.push(stream);
  }
}
