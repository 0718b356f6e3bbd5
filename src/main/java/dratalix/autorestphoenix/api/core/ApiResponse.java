package dratalix.autorestphoenix.api.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Date;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import dratalix.autorestphoenix.api.AbstractSession;

/**
 * A response as the session keeps it once the HTTP exchange is closed: the status line, the
 * headers and the body buffered in a CachingInputStream, with the format found for the body and
 * the expiry the HTTP cache uses. Retained copies share the body and read it from the start.
 */
public class ApiResponse implements StatusLine, LogCallback {

   private final AbstractSession session;
   private final ProtocolVersion protocolVersion;
   private final int statusCode;
   private final String reasonPhrase;
   private final Header[] headers;
   private final String contentType;
   private final CachingInputStream buffer;
   private final long duration;
   private final long expires;
   private final boolean protectedEntry;
   private ResponseFormat format;
   private JsonNode body;

   public ApiResponse(AbstractSession session, HttpRequestBase request, CloseableHttpResponse response,
         CachingInputStream buffer, long duration, ResponseFormat requested) throws IOException {
      this.session = session;
      StatusLine line = response.getStatusLine();
      this.protocolVersion = line.getProtocolVersion();
      this.statusCode = line.getStatusCode();
      this.reasonPhrase = line.getReasonPhrase();
      this.headers = response.getAllHeaders();
      HttpEntity entity = response.getEntity();
      Header ct = entity != null && entity.getContentType() != null ? entity.getContentType()
            : response.getFirstHeader("Content-Type");
      this.contentType = ct == null ? null : ct.getValue();
      this.buffer = buffer;
      this.duration = duration;
      this.expires = HttpCacheManager.getExpiryTime(response);
      this.protectedEntry = request.getFirstHeader("Authorization") != null;
      this.format = findFormat(requested == null ? ResponseFormat.AUTO : requested);
   }

   private ApiResponse(ApiResponse other) {
      this.session = other.session;
      this.protocolVersion = other.protocolVersion;
      this.statusCode = other.statusCode;
      this.reasonPhrase = other.reasonPhrase;
      this.headers = other.headers;
      this.contentType = other.contentType;
      this.buffer = other.buffer.copy();
      this.duration = other.duration;
      this.expires = other.expires;
      this.protectedEntry = other.protectedEntry;
      this.format = other.format;
      this.body = other.body;
   }

   /**
    * Empty bodies are EMPTY; HTML is HTML, or the dialect's HTML error format for an error status;
    * a requested format holds for plain or untyped text; plain text is the dialect's plain text
    * format; an untyped body is sniffed by its first byte; the stream formats are kept when asked
    * for and the body is of their kind.
    */
   private ResponseFormat findFormat(ResponseFormat requested) {
      String mime = contentType == null ? null : contentType.toLowerCase();
      ResponseFormat f;
      if (buffer.getLength() == 0) {
         return ResponseFormat.EMPTY;
      } else if (mime != null && mime.contains("html")) {
         f = statusCode >= 400 ? session.getDialect().getHtmlErrorResponse() : ResponseFormat.HTML;
      } else if (requested != ResponseFormat.AUTO && (mime == null || mime.startsWith("text/plain"))) {
         f = requested;
      } else if (mime != null && mime.startsWith("text/plain")) {
         f = session.getDialect().getPlainTextResponse();
      } else if (mime == null) {
         byte[] first = buffer.readPrefix(1);
         int c = first.length == 0 ? -1 : first[0];
         f = c == '{' || c == '[' ? ResponseFormat.JSON : c == '<' ? ResponseFormat.XML : ResponseFormat.TEXT;
      } else {
         f = ResponseFormat.forContentType(mime);
      }
      if ((requested == ResponseFormat.STREAM_JSON && f == ResponseFormat.JSON)
            || (requested == ResponseFormat.STREAM_CSV && f == ResponseFormat.CSV))
         f = requested;
      return f;
   }

   @Override
   public ProtocolVersion getProtocolVersion() {
      return protocolVersion;
   }

   @Override
   public int getStatusCode() {
      return statusCode;
   }

   @Override
   public String getReasonPhrase() {
      return reasonPhrase;
   }

   public Header[] getHeaders() {
      return headers;
   }

   public String getContentType() {
      return contentType;
   }

   public ResponseFormat getFormat() {
      return format;
   }

   public long getDuration() {
      return duration;
   }

   public String getEtag() {
      return Strings.findValue(headers, "ETag");
   }

   /** After a ZERO_ROWS status rule the body counts as empty. */
   public void markZeroRows() {
      format = ResponseFormat.EMPTY;
   }

   public boolean isEmpty() {
      return format == ResponseFormat.EMPTY;
   }

   public boolean isError() {
      return statusCode >= 400 || format == ResponseFormat.ERROR;
   }

   /** The error a response of the ERROR format stands for, with its text; else null. */
   public RuntimeException getError() {
      if (format != ResponseFormat.ERROR) return null;
      return session.getErrors().createError((Exception) null,
            statusCode + " " + reasonPhrase + ": " + getText().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
   }

   /** The Retry-After header in milliseconds (seconds or an HTTP date), else 1. */
   public long getRetryAfter() {
      String v = Strings.findValue(headers, "Retry-After");
      if (v == null) return 1L;
      try {
         return Math.max(1L, Long.parseLong(v.trim()) * 1000L);
      } catch (NumberFormatException e) {
         Date d = DateUtils.parseDate(v.trim());
         return d == null ? 1L : Math.max(1L, d.getTime() - System.currentTimeMillis());
      }
   }

   /** The body as a stream from its start, or null when the body is empty. */
   public CachingInputStream getStream() {
      return buffer.getLength() == 0 ? null : buffer;
   }

   public CachingInputStream getBuffer() {
      return buffer;
   }

   /** The whole body as text, in the charset of its Content-Type (UTF-8 by default). */
   public String getText() {
      Charset cs = null;
      try {
         cs = contentType == null ? null : ContentType.parse(contentType).getCharset();
      } catch (RuntimeException e) {
         // unknown charset: the default applies
      }
      return new String(buffer.readPrefix(-1), cs == null ? Strings.CHARSET : cs);
   }

   /**
    * The body as a tree: JSON as parsed; XML, HTML and error pages as a tree of their elements
    * (attributes under "@name", text under "#text", the children of each name in an array; text
    * that is no XML as html/body/#text); form data as an object; other text as a text node; null
    * when the body is empty or cannot be read.
    */
   public JsonNode getBody() {
      if (body != null || buffer.getLength() == 0) return body;
      switch (format) {
         case JSON:
         case STREAM_JSON:
            try {
               body = Strings.MAPPER.readTree(buffer.readPrefix(-1));
            } catch (IOException e) {
               body = null;
            }
            break;
         case XML:
         case HTML:
         case ERROR:
            body = readMarkup(getText());
            break;
         case MAP:
            ObjectNode map = Strings.MAPPER.createObjectNode();
            for (NameValuePair p : URLEncodedUtils.parse(getText(), Strings.CHARSET, '&'))
               map.put(p.getName(), p.getValue());
            body = map;
            break;
         default:
            body = TextNode.valueOf(getText());
      }
      return body;
   }

   private static JsonNode readMarkup(String text) {
      ObjectNode root = Strings.MAPPER.createObjectNode();
      ArrayDeque<ObjectNode> open = new ArrayDeque<ObjectNode>();
      open.push(root);
      try {
         XMLInputFactory f = XMLInputFactory.newFactory();
         f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
         f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
         XMLStreamReader r = f.createXMLStreamReader(new ByteArrayInputStream(text.getBytes(Strings.CHARSET)));
         while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
               ObjectNode el = Strings.MAPPER.createObjectNode();
               for (int i = 0; i < r.getAttributeCount(); i++)
                  el.put('@' + qualified(r.getAttributePrefix(i), r.getAttributeLocalName(i)), r.getAttributeValue(i));
               String name = qualified(r.getPrefix(), r.getLocalName());
               ObjectNode parent = open.peek();
               if (parent == root) root.set(name, el);
               else (parent.has(name) ? (ArrayNode) parent.get(name) : parent.putArray(name)).add(el);
               open.push(el);
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
               open.pop();
            } else if ((ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) && !r.isWhiteSpace()) {
               ObjectNode el = open.peek();
               el.put("#text", (el.has("#text") ? el.get("#text").asText() : "") + r.getText());
            }
         }
         return root;
      } catch (XMLStreamException e) {
         ObjectNode page = Strings.MAPPER.createObjectNode();
         page.putObject("html").putArray("body").addObject().put("#text", text.replaceAll("<[^>]*>", "").trim());
         return page;
      }
   }

   private static String qualified(String prefix, String local) {
      return prefix == null || prefix.isEmpty() ? local : prefix + ':' + local;
   }

   /* HTTP cache */

   public long getExpires() {
      return expires;
   }

   /** Not to be reused when the headers forbid caching or the expiry time is past. */
   public boolean isExpired(long now) {
      return expires == HttpCacheManager.NO_CACHE || (expires > 0 && now >= expires);
   }

   /** A response to a request that carried credentials. */
   public boolean isProtected() {
      return protectedEntry;
   }

   /** The bytes the cache counts for this entry: the body and a share for the headers. */
   public long getSize() {
      long size = buffer.getLength() + 64;
      for (Header h : headers) size += h.getName().length() + h.getValue().length() + 4;
      return size;
   }

   /** A copy that reads the shared body from its start; the taker releases it. */
   public ApiResponse retain() {
      return new ApiResponse(this);
   }

   /** Gives up this copy's hold on the buffered body. */
   public void release() {
      buffer.release();
   }

   /** Adds the status, content type and the start of the body to a log entry. */
   @Override
   public void log(AsyncLogBuilder builder, String state) {
      builder.addField("status", statusCode);
      builder.addString("reason", reasonPhrase);
      builder.addString("contentType", contentType);
      String text = getText();
      builder.addString("body", text.length() > 512 ? text.substring(0, 512) : text);
   }

   @Override
   public String toString() {
      return statusCode + " " + reasonPhrase;
   }
}
