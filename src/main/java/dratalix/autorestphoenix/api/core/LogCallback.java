package dratalix.autorestphoenix.api.core;

/**
 * Writes the details of a context into a log entry being built.
 */
public interface LogCallback {

   /**
    * @param builder the entry being built
    * @param state the entry's text so far
    */
   void log(AsyncLogBuilder builder, String state);
}
