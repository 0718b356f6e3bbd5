package dratalix.autorestphoenix.api.core;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * What to do with a response of one HTTP status to one operation: the status to act on, and
 * optionally a text the body must contain for the rule to apply and the message of the error.
 */
public class StatusRule {

   private final String match;
   private final ResponseStatus status;
   private final String message;

   /** A rule of the driver's "*http.NNN" properties: match text (or null) and action name. */
   public StatusRule(String match, String actionName) {
      this(null, match == null ? null : match.getBytes(Strings.CHARSET), ResponseStatus.valueOf(actionName.trim().toUpperCase()), null);
   }

   /**
    * @param name unused label of the rule's source (may be null)
    * @param match bytes (UTF-8) the body must contain, or null for any body
    */
   public StatusRule(String name, byte[] match, ResponseStatus status, String message) {
      this.match = match == null ? null : new String(match, Strings.CHARSET);
      this.status = status;
      this.message = message;
   }

   /** True when there is no match text, or the response body contains it. */
   public boolean matches(ApiResponse response) {
      return match == null || (response != null && response.getText().contains(match));
   }

   public ResponseStatus getStatus() {
      return status;
   }

   public String getMatch() {
      return match;
   }

   public String getMessage() {
      return message;
   }

   /** The rule's message, else the response's text, else null. */
   public String getMessage(ApiResponse response) {
      if (message != null || response == null) return message;
      String text = response.getText();
      return text.length() > 1024 ? text.substring(0, 1024) : text;
   }

   /** Reads the attributes action, match and message of an Action element. */
   public static StatusRule read(XMLStreamReader reader) {
      String m = reader.getAttributeValue(null, "match");
      return new StatusRule(null, m == null ? null : m.getBytes(Strings.CHARSET),
            ResponseStatus.valueOf(reader.getAttributeValue(null, "action")), reader.getAttributeValue(null, "message"));
   }

   /** Writes an Action element; key is the operation ordinal * 1000 + the HTTP status. */
   public void writeTo(XMLStreamWriter writer, int key) throws XMLStreamException {
      writer.writeEmptyElement("Action");
      writer.writeAttribute("code", Integer.toString(key % 1000));
      writer.writeAttribute("operation", OperationKind.values()[key / 1000].name());
      writer.writeAttribute("action", status.name());
      if (match != null) writer.writeAttribute("match", match);
      if (message != null) writer.writeAttribute("message", message);
   }

   @Override
   public String toString() {
      return status + (match == null ? "" : "@" + match);
   }
}
