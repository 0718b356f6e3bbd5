package dratalix.autorestphoenix.api.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Reusable builder for log message text.<br>
 * <br>
 * The text is assembled in a single buffer and handed to the logger as a
 * {@link LogRecord}. Records are either published at once or queued and
 * published by a periodic background drain.
 * <ul>
 * <li>{@link #begin(String)}</li>
 * <li>{@link #addTiming(boolean, long)}</li>
 * <li>{@link #beginObject(String)}</li>
 * <li>{@link #endObject()}</li>
 * <li>{@link #addThrowable(Throwable, boolean)}</li>
 * <li>{@link #addField(String, Object)}</li>
 * <li>{@link #addBoolean(String, boolean)}</li>
 * <li>{@link #addString(String, String)}</li>
 * <li>{@link #addArray(String, String[])}</li>
 * <li>{@link #appendChar(char)}</li>
 * <li>{@link #appendLong(long)}</li>
 * <li>{@link #appendText(CharSequence)}</li>
 * </ul>
 */
public final class AsyncLogBuilder {
  public static final Logger commonLogger = Logger.getLogger("datadirect.cloud.common");
  /**
   * Shared by every builder and created by the first constructor call, so it is null until a
   * builder exists.
   */
  private static LinkedBlockingQueue<PendingLogRecord> pending = null;
  /**
   * Maps a LogRecord thread id to the name of the thread that built the record, because the
   * drainer publishes on another thread. Entries are added once per record and never removed in
   * this class.
   */
  private static final Map<Integer, String> threadNames = new ConcurrentHashMap<Integer, String>();

  private static final int drainPeriodMs = 50;
  private static QueueDrainer drainer = null;

  public static String getThreadName(int id) {
    return threadNames.get(id);
  }

  private final StringBuilder buffer = new StringBuilder(256);
  private final Logger logger;
  /**
   * When true, records are published on the calling thread. When false, they wait in the pending
   * queue for the drainer.
   */
  private boolean async = false;

  /**
   * When set, records are published at once; the queued records are drained first.
   */
  public void setAsync(boolean async) {
    if (this.async == async) {
      return;
    }

    this.async = async;
    if (this.async) {
      // Publishes the queued records on this thread first, so they are not published after records
      // logged directly from now on.
      drainer.run();
    }
  }

  public boolean isAsync() {
    return async;
  }

  public AsyncLogBuilder(Logger logger) {
    this.logger = logger;
    startDrainer();
  }

  /**
   * Synchronized so that concurrent first constructions create one queue and register one drainer.
   */
  private synchronized static void startDrainer() {
    if (pending == null) {
      pending = new LinkedBlockingQueue<PendingLogRecord>();
      drainer = new QueueDrainer();

      dratalix.autorestphoenix.sql.PooledConnection.getInstance().schedule(0L, drainPeriodMs, drainer, true);
    }
  }

  private static class QueueDrainer implements Runnable {
    @Override
    public void run() {
      while (!pending.isEmpty()) {
        try {
          pending.take().publish();
        }
        catch (InterruptedException e) {
          // Restores the interrupt flag instead of swallowing it.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Clears the message buffer.<br>
   * <br>
   * To start the message with specific content, call {@link #begin(String)} instead.
   */
  public AsyncLogBuilder reset() {
    buffer.setLength(0);
    return this;
  }

  /**
   * Clears the message buffer and starts it with this content.
   */
  public AsyncLogBuilder begin(String content) {
    buffer.setLength(0);
    buffer.append(content);
    return this;
  }

  /**
   * Clears the message buffer and sets it to [success=S][ms=X], where X is
   * the time between now and startTime.
   */
  public AsyncLogBuilder addTiming(boolean success, long startTime) {
    buffer.setLength(0);

    // For example, startTime 1000 and a current time of 1250 give [success=true][ms=250].
    long millis = System.currentTimeMillis() - startTime;
    addBoolean("success", success);
    addField("ms", millis);
    return this;
  }

  /**
   * Appends the name followed by '{'.
   */
  public AsyncLogBuilder beginObject(String name) {
    buffer.append(name);
    buffer.append('{');
    return this;
  }

  /**
   * Appends '}', closing what {@link #beginObject(String)} opened.
   */
  public AsyncLogBuilder endObject() {
    buffer.append('}');
    return this;
  }

  public AsyncLogBuilder addThrowable(Throwable error, boolean withStackTrace) {
    appendThrowable(error, 0, withStackTrace);
    return this;
  }

  public void appendThrowable(Throwable error, int stackIndex, boolean withStackTrace) {
    // A null message gives the prefix null{.
    beginObject(error.getMessage());

    if (withStackTrace) {
      for (StackTraceElement e : error.getStackTrace()) {
        // stackIndex keeps counting across causes. With 3 outer frames, the cause's frames start
        // at [3].
        buffer.append('[').append(stackIndex++).append('=').append(e.toString()).append(']');
      }
    }

    endObject();

    // A cause that is the error itself ends the recursion.
    if (error.getCause() != null && error.getCause() != error) {
      appendThrowable(error.getCause(), stackIndex, withStackTrace);
    }
  }

  /**
   * Appends "[key=value]" to the log message text.
   */
  public AsyncLogBuilder addField(String key, Object value) {
    buffer.append('[').append(key).append('=').append(value).append(']');
    return this;
  }

  /**
   * Appends "[key=true | false]" to the log message text.
   */
  public AsyncLogBuilder addBoolean(String key, boolean value) {
    buffer.append('[').append(key).append('=').append(value).append(']');
    return this;
  }

  /**
   * Appends "[key=null | value]" to the log message text.
   */
  public AsyncLogBuilder addString(String key, String value) {
    buffer.append('[').append(key).append('=').append(String.valueOf(value)).append(']');
    return this;
  }

  /**
   * Appends "[key=null]", "[key=]" for an empty array, or "[key=value1,value2,value3...]".
   */
  public AsyncLogBuilder addArray(String key, String[] values) {
    buffer.append('[').append(key).append('=');
    if (values == null) {
      buffer.append("null]");
    }
    else if (values.length == 0) {
      buffer.append(']');
    }
    else {
      for (String value : values) {
        // Null elements appear as null. The trailing comma is then replaced by ']', so {"a","b"}
        // gives [key=a,b].
        buffer.append(value).append(',');
      }
      buffer.setCharAt(buffer.length() - 1, ']');
    }
    return this;
  }

  /**
   * Appends a character to the log message text.
   */
  public AsyncLogBuilder appendChar(char ch) {
    buffer.append(ch);
    return this;
  }

  /**
   * Appends a long number to the log message text.
   */
  public AsyncLogBuilder appendLong(long number) {
    buffer.append(number);
    return this;
  }

  /**
   * Appends this text to the log message text.
   */
  public AsyncLogBuilder appendText(CharSequence textDeferredEvaluation) {
    buffer.append(textDeferredEvaluation);
    return this;
  }

  /**
   * Appends all these texts to the log message text.
   */
  public AsyncLogBuilder appendAll(CharSequence... textDeferredEvaluation) {
    for (CharSequence message : textDeferredEvaluation) {
      buffer.append(message);
    }
    return this;
  }

  /**
   * Returns the current log message text.
   */
  @Override
  public String toString() {
    return buffer.toString();
  }

  public boolean isLoggable(Level level) {
    return logger.isLoggable(level);
  }

  public boolean isSevere() {
    return logger.isLoggable(Level.SEVERE);
  }

  public boolean isWarning() {
    return logger.isLoggable(Level.WARNING);
  }

  public boolean isInfo() {
    return logger.isLoggable(Level.INFO);
  }

  public boolean isConfig() {
    return logger.isLoggable(Level.CONFIG);
  }

  public boolean isFine() {
    return logger.isLoggable(Level.FINE);
  }

  public boolean isFiner() {
    return logger.isLoggable(Level.FINER);
  }

  public boolean isFinest() {
    return logger.isLoggable(Level.FINEST);
  }

  /**
   * Logs the buffered text at this level, with traceLocation as the source
   * method name, and clears the buffer.
   */
  public void logMessage(Level level, String traceLocation) {
    // The record copies the text when it is created, so clearing the buffer afterwards does not
    // change it.
    enqueue(level, traceLocation, buffer, null);
    buffer.setLength(0);
  }

  /**
   * Logs the buffered text and the error at this level, with traceLocation
   * as the source method name, and clears the buffer.
   */
  public void logError(Level level, String traceLocation, Throwable error) {
    enqueue(level, traceLocation, buffer, error);
    buffer.setLength(0);
  }

  @Deprecated
  public void logText(Level level, String traceLocation, CharSequence messageDeferredEvaluation) {
    // Leaves the buffer untouched. The text is turned into a String right away, so later changes
    // to a mutable sequence are not logged.
    enqueue(level, traceLocation, messageDeferredEvaluation, null);
  }

  private final void enqueue(Level level, String traceLocation, CharSequence messageDeferredEvaluation, Throwable error) {
    PendingLogRecord message = new PendingLogRecord(logger, level, traceLocation, messageDeferredEvaluation, error);
    if (async) {
      message.publish();
    }
    else {
      pending.add(message);
    }
  }

  private static class PendingLogRecord {
    private Logger logger;
    private LogRecord record;

    public PendingLogRecord(Logger logger, Level level, String traceLocation, CharSequence messageDeferredEvaluation, Throwable error) {
      this.logger = logger;
      this.record = new LogRecord(level, messageDeferredEvaluation.toString());
      // The logger name is used as the source class name.
      this.record.setSourceClassName(logger.getName());
      this.record.setSourceMethodName(traceLocation);
      this.record.setThrown(error);
      // LogRecord takes the current thread's id when it is constructed. Storing the name here lets
      // getThreadName resolve that id after the drainer publishes the record.
      AsyncLogBuilder.threadNames.put(this.record.getThreadID(), Thread.currentThread().getName());
    }

    private final void publish() {
      this.logger.log(this.record);
    }
  }
}
