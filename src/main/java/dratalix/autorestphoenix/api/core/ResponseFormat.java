package dratalix.autorestphoenix.api.core;

/**
 * The format of a response body: asked for by a request (AUTO: taken from the response's
 * Content-Type) and found in the response.
 */
public enum ResponseFormat {
   AUTO(null),
   JSON("application/json"),
   STREAM_JSON("application/json"),
   CSV("text/csv"),
   STREAM_CSV("text/csv"),
   XML("application/xml"),
   HTML("text/html"),
   TEXT("text/plain"),
   YAML("application/yaml"),
   EMPTY(null),
   MAP("application/x-www-form-urlencoded"),
   ERROR(null);

   private final String contentType;

   ResponseFormat(String contentType) {
      this.contentType = contentType;
   }

   /** The MIME type of the format, or null when the content must be sniffed. */
   public String getContentType() {
      return contentType;
   }

   /** The format of a MIME type; text/plain and text/html are left to the dialect (null). */
   static ResponseFormat forContentType(String mime) {
      String m = mime == null ? "" : mime.toLowerCase();
      if (m.contains("json")) return JSON;
      if (m.contains("xml")) return XML;
      if (m.contains("yaml")) return YAML;
      if (m.contains("csv")) return CSV;
      if (m.contains("x-www-form-urlencoded")) return MAP;
      if (m.startsWith("text/plain") || m.startsWith("text/html")) return null;
      return TEXT;
   }
}
