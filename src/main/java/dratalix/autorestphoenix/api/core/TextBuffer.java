package dratalix.autorestphoenix.api.core;

/**
 * A reusable character buffer filled from a byte stream: append(int) adds the character with
 * that code, one byte read at a time.
 */
public class TextBuffer {

   private final StringBuilder chars;

   public TextBuffer() {
      this(64);
   }

   public TextBuffer(int capacity) {
      chars = new StringBuilder(capacity);
   }

   public TextBuffer append(int c) {
      chars.append((char) c);
      return this;
   }

   public void clear() {
      chars.setLength(0);
   }

   @Override
   public String toString() {
      return chars.toString();
   }
}
