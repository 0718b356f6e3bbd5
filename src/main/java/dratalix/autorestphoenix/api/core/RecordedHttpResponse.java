/*
 * Models a read-only HTTP response, an Apache HttpClient CloseableHttpResponse that also serves as
 * its own StatusLine, built either by replaying a recording file or from a local resource. Replay
 * reads one stream in a fixed order. First comes a recording header whose method and URI are
 * checked against the live request, then the status line, then name=value headers with an optional
 * length-prefixed embedded body, and finally the remaining bytes as the entity. The headers array
 * keeps every header in file order, while headerIndex maps each lowercase name to its first
 * occurrence for the fast lookups. After construction every mutator except setLocale throws
 * UnsupportedOperationException.
 */
package dratalix.autorestphoenix.api.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import dratalix.autorestphoenix.api.AbstractSession;

public class RecordedHttpResponse implements CloseableHttpResponse, StatusLine 
{
   /**
    * Text built from the first 36 bytes of a recording file; null for responses built from a
    * resource.
    */
   private final String recordingId;
   private final String reasonPhrase;
   private final Integer statusCode;
   private final Header[] headers;
   private final ProtocolVersion protocolVersion;
   private final HttpEntity embeddedBody;
   private final HttpEntity entity;
   private Locale locale = null;
   /**
    * Maps each lowercase header name to the first header with that name. It stays null when no
    * headers were read, and the resource constructor also leaves it null, so its default header is
    * found only through getAllHeaders, getHeaders, getLastHeader and the iterators.
    */
   private Map<String, BasicHeader> headerIndex;

   /**
    * Reads a recorded response from the given file. The recording id, method and URI
    * stored in the file must match the expected recording id and the request.
    */
   public RecordedHttpResponse(HttpRequestBase httpRequest, ResponseHandler<CloseableHttpResponse> responseHandler, File responseFile, String requiredRecordingId) throws IOException
   {
      // The sections must be read in this order from the one stream. The entity comes last because
      // readEntity finds Content-Type through headerIndex, which readHeadersAndBody fills. The
      // handler runs while the file is still open, but by then the entity is already held in
      // memory.
      try (InputStream combinedStream = new FileInputStream(responseFile))
      {
         recordingId = this.readRecordingHeader(httpRequest, responseFile, requiredRecordingId, combinedStream);
         Object[] status = this.readStatusLine(combinedStream);

         // The array positions are {code, protocol name, major, minor, reason}, as built by
         // readStatusLine.
         statusCode = (Integer)status[0];
         protocolVersion = new ProtocolVersion((String)status[1], (Integer)status[2], (Integer)status[3]);
         reasonPhrase = (String)status[4];

         ParsedContent pc = this.readHeadersAndBody(combinedStream);
         headers = pc.headers;
         embeddedBody = pc.body;
         // Whatever follows the header block, or follows an embedded body, becomes the entity.
         entity = this.readEntity(combinedStream);

         responseHandler.handleResponse(this);
      }
   }

   /**
    * constructs a response with the specified resource as the entity object,
    * or a 400 response if the resource cannot be found. Any query string is removed from resourcePath.
    * @param source
    * If FILE, then resourcePath is the file path. 
    * If RES, then resourcePath is looked up through the session.
    * If JAR, then resourcePath is a full URL.
    */
   public RecordedHttpResponse(ResponseHandler<CloseableHttpResponse> responseHandler, RecordedHttpResponse.SourceKind source, AbstractSession session, String resourcePath, ResponseFormat _opt) throws IOException
   {
      // Example: "data/a.json?v=2" becomes "data/a.json"; a path without '?' is unchanged.
      int queryStart = resourcePath.indexOf('?');
      if (queryStart > -1) resourcePath = resourcePath.substring(0, queryStart);
      // Stays null when the resource is not found, which turns the status into 400; JAR never
      // leaves it null, since building the URL either succeeds or throws.
      ResourceEntity entity = null;
      int status = 200;

      switch (source)
      {
      case RES:
         // An entity is built only when the session returns a URL for the path; otherwise the
         // response becomes a 400.
         if (session.getResourceUrl(resourcePath) != null) entity = new ResourceEntity(session, resourcePath, _opt);
         break;
      case FILE:
         File f = new File(resourcePath);

         // A path such as /C:/dir is retried without the leading slashes
         if (!f.exists() && resourcePath.matches("^[/\\\\]+[A-Za-z]:[/\\\\].*")) f = new File(Strings.stripLeading(resourcePath, "/\\"));
         // Example: "/C:/data/x.txt" does not exist as given, matches the drive pattern, and is
         // retried as "C:/data/x.txt".
         if (f.exists()) entity = new ResourceEntity(f, _opt);
        break;
      case JAR:
         entity = new UrlStreamSource(new URL(resourcePath), _opt);
      }

      if (entity == null) status = 400;

      this.embeddedBody = null;
      this.entity = entity;
      this.statusCode = status;
      // The source kind stands in the protocol slot, so a file response reports FILE/1.0.
      this.protocolVersion = new ProtocolVersion(source.name(), 1, 0);
      this.headers = new Header[] { Strings.DEFAULT_HEADER };
      this.headerIndex = null;
      this.locale = null;
      this.recordingId = null;

      // The reason is derived from the status chosen above, which is either 200 or 400 here.
      switch (statusCode)
      {
      case 400:
         reasonPhrase = "Bad Request";
         break;
      case 404:
         reasonPhrase = "Not Found";
         break;
      default:
         reasonPhrase = "OK";
      }

      // Called only after every final field is assigned, so the handler sees a complete response.
      responseHandler.handleResponse(this);
   }

   /**
    * Expects a 36-byte recording id and the rest of its line, then "METHOD URI\r\n", then the
    * request's remaining lines up to a blank line, leaving the stream at the status line.
    */
   private final String readRecordingHeader(HttpRequestBase httpRequest, File responseFile, String requiredRecordingId, InputStream combinedStream) throws IOException
   {
      // Exactly 36 bytes are taken regardless of content. A null requiredRecordingId accepts any
      // id; otherwise a mismatch throws IOException naming the file.
      TextBuffer sb = new TextBuffer(36);
      for (int i = 0; i < 36; i++) sb.append(combinedStream.read());
      String recordingId = sb.toString();
      if (requiredRecordingId != null && !requiredRecordingId.equals(recordingId)) throw new IOException("File " + responseFile.getAbsolutePath() + " is not part of the same debug recording as its predecessor");

      // Skips whatever else is on the id line, up to and including its CRLF.
      int b = combinedStream.read();
      while (b != '\r') b = combinedStream.read();
      combinedStream.read(); // absorb the \n also
      b = combinedStream.read();
      sb.clear();

      // The method ends at the first space and must equal getMethod() exactly, with case counting.
      while (b != ' ')
      {
         sb.append(b);
         b = combinedStream.read();
      }

      if (!sb.toString().equals(httpRequest.getMethod()))  throw new IOException("File " + responseFile.getAbsolutePath() + " says method " + sb.toString() + " but request was for " + httpRequest.getMethod());

      sb.clear();
      b = combinedStream.read();
      // The URI runs to CR and is compared with the whole getURI().toString(), so the query string
      // and encoding must match character for character.
      while (b != '\r')
      {
         sb.append(b);
         b = combinedStream.read();
      }
      combinedStream.read(); // absorb the \n also

      if (!sb.toString().equals(httpRequest.getURI().toString())) throw new IOException("File " + responseFile.getAbsolutePath() + " says URI should be " + sb.toString() + " but request was for " + httpRequest.getURI().toString());

      // Holds the three bytes before currentByte. The loop stops when those three and the current
      // byte spell CR LF CR LF, or at end of stream. The zero start values can never match early.
      byte[] lookbackBuffer = {0, 0, 0};
      int currentByte;

      // skip the rest of the request up to and including the blank line
      for (currentByte = combinedStream.read(); currentByte != -1 && !(lookbackBuffer[0]=='\r' && lookbackBuffer[1]=='\n' && lookbackBuffer[2]=='\r' && currentByte=='\n'); currentByte = combinedStream.read())
      {
         lookbackBuffer[0] = lookbackBuffer[1];
         lookbackBuffer[1] = lookbackBuffer[2];
         lookbackBuffer[2] = (byte)currentByte;
      }

      return recordingId;
   }

   public String getRecordingId()
   {
      return recordingId;
   }

   /**
    * Reads the status line: the status code, one separator character,
    * protocol/major.minor, a space and the reason phrase up to CRLF.
    */
   private final Object[] readStatusLine(InputStream combinedStream) throws IOException
   {
      // Example "200 HTTP/1.1 OK\r\n": digits give 200, the space is dropped, "HTTP" runs to '/',
      // 1 to '.', 1 to the space, and "OK" to CR.
      int b = 0, statusCode = 0, majVer = 0, minVer = 0;
      String protocolName;
      TextBuffer sb = new TextBuffer();
      String reasonPhrase;

      b = combinedStream.read();
      while (b >= '0' && b <= '9')
      {
         statusCode *= 10;
         statusCode += b - '0';
         b = combinedStream.read();
      }
      // The non-digit that ended the code loop is the one separator and is discarded by this read.
      b = combinedStream.read();

      while (b != '/')
      {
         sb.append(b);
         b = combinedStream.read();
      }
      b = combinedStream.read();

      while (b != '.')
      {
         majVer *= 10;
         majVer += b - '0';
         b = combinedStream.read();
      }
      b = combinedStream.read();

      while (b != ' ')
      {
         minVer *= 10;
         minVer += b - '0';
         b = combinedStream.read();
      }
      protocolName = sb.toString();
      sb.clear();

      b = combinedStream.read();
      while (b != '\r')
      {
         sb.append(b);
         b = combinedStream.read();
      }
      reasonPhrase = sb.toString();

      combinedStream.read(); // absorb the \n also

      // The five values have mixed types, so they travel as an Object[] that the constructor casts
      // by position.
      return new Object[]{statusCode, protocolName, majVer, minVer, reasonPhrase};
   }

   /**
    * The status line is this object, so getStatusLine().getStatusCode() reads the same fields.
    */
   @Override
   public StatusLine getStatusLine()
   {
      return this;
   }

   /**
    * The response cannot change after construction, so each status setter throws.
    */
   @Override
   public void setStatusLine(StatusLine statusline)
   {
      throw new UnsupportedOperationException("setStatusLine(StatusLine)");
   }

   @Override
   public void setStatusLine(ProtocolVersion ver, int code)
   {
      throw new UnsupportedOperationException("setStatusLine(ProtocolVersion,int)");
   }

   @Override
   public void setStatusLine(ProtocolVersion ver, int code, String reason)
   {
      throw new UnsupportedOperationException("setStatusLine(ProtocolVersion,int,String)");
   }

   @Override
   public void setStatusCode(int code)
   {
      throw new UnsupportedOperationException("setStatusCode(int)");
   }

   @Override
   public void setReasonPhrase(String reason)
   {
      throw new UnsupportedOperationException("setReasonPhrase(String)");
   }

   @Override
   public int getStatusCode()
   {
      return statusCode;
   }

   @Override
   public String getReasonPhrase()
   {
      return reasonPhrase;
   }

   @Override
   public ProtocolVersion getProtocolVersion()
   {
      return protocolVersion;
   }

   private final ParsedContent readHeadersAndBody(InputStream responseFile) throws IOException
   {
      ArrayList<BasicHeader> headers = new ArrayList<BasicHeader>();
      byte[] body = null;
      // Reset so the index holds only headers from this block.
      headerIndex = null;

      // Each line is a name=value header, a '#' comment, or a bare number giving
      // the length of an embedded body that follows. A blank line ends the block.
      TextBuffer sb = new TextBuffer();
      String key = null;
      // Each pass of the outer loop handles one line, with b holding that line's first byte.
      int b = responseFile.read();
      // a CR at the start of a line means the end of the headers
      while (b != '\r')
      {
         // A comment line is read to CR, its LF is absorbed, and the next line's first byte is
         // primed.
         if (b == '#')
         {
            do {b = responseFile.read();} while (b != '\r');
            b = responseFile.read(); // absorb the \n
            b = responseFile.read(); // prime the first character for the outer loop
            continue;
         }
         // The name runs to '=' or CR; a line without '=' reaches CR and is taken as a body
         // length.
         while (b != '=' && b != '\r')
         {
            sb.append(b);
            b = responseFile.read();
         }
         key = sb.toString();
         sb.clear();

         if (b == '=')
         {
            b = responseFile.read();
            while (b != '\r')
            {
               sb.append(b);
               b = responseFile.read();
            }
            responseFile.read(); // absorb the \n also
            // The value is everything after the first '=', untrimmed, so "X=a=b" gives name X and
            // value "a=b".
            BasicHeader h = new BasicHeader(key, sb.toString());
            headers.add(h);
            String lcKey = key.toLowerCase();

            // Only the first header for each lowercase name is indexed. Example: "Set-Cookie=a"
            // then "set-cookie=b" makes getFirstHeader return a and getLastHeader return b.
            if (headerIndex == null)
            {
               headerIndex = new HashMap<>();
               headerIndex.put(lcKey, h);
            }
            else if (!headerIndex.containsKey(lcKey))
               headerIndex.put(lcKey, h);

            sb.clear();
            b = responseFile.read(); // prime the first character for the outer loop
         }
         else
         {
            // discard the \n
            responseFile.read();

            // the accumulated String is the length of the upcoming body
            body = new byte[Integer.parseInt(key)];

            // Reads exactly the stated count. Example: "5\r\nhello" gives the 5-byte body "hello",
            // and Integer.parseInt above throws NumberFormatException if the line is not a number.
            for (int i = 0; i < body.length; i++)
               body[i] = (byte)responseFile.read();

            // Returns at once after the body, so no blank line follows it; the next byte starts
            // the entity.
            return new ParsedContent(headers, body);
         }
      }
      // A blank line ends the block with no embedded body, so body stays null.
      responseFile.read(); // absorb the \n of the blank line

      return new ParsedContent(headers, body);
   }

   public HttpEntity getEmbeddedBody()
   {
      return embeddedBody;
   }

   @Override
   public boolean containsHeader(String name)
   {
      // Case-insensitive because both the index keys and the argument are lowercased.
      return headerIndex != null && headerIndex.containsKey(name.toLowerCase());
   }

   @Override
   public Header[] getHeaders(String name)
   {
      // Returns every match in file order, not only the first; if nothing matches the array is
      // empty.
      String lcKey = name.toLowerCase();
      ArrayList<Header> matches = new ArrayList<>(headers.length);
      for (Header h : headers) if (h.getName().equalsIgnoreCase(lcKey)) matches.add(h);
      return matches.toArray(new Header[matches.size()]);
   }

   @Override
   public Header getFirstHeader(String name)
   {
      return headerIndex == null ? null : headerIndex.get(name.toLowerCase());
   }

   @Override
   public Header getLastHeader(String name)
   {
      String lcKey = name.toLowerCase();
      Header h;
      // Scans backwards so the first match found is the last in file order.
      for (int i = headers.length - 1; i >= 0; i--)
         if ((h = headers[i]).getName().equalsIgnoreCase(lcKey)) 
            return h;
      return null;
   }

   @Override
   public Header[] getAllHeaders()
   {
      // Returns the stored array itself.
      return headers;
   }

   @Override
   public void addHeader(Header header)
   {
      throw new UnsupportedOperationException("addHeader(Header)");
   }

   @Override
   public void addHeader(String name, String value)
   {
      throw new UnsupportedOperationException("addHeader(String,String)");
   }

   @Override
   public void setHeader(Header header)
   {
      throw new UnsupportedOperationException("setHeader(Header)");
   }

   @Override
   public void setHeader(String name, String value)
   {
      throw new UnsupportedOperationException("setHeader(String,String)");
   }

   @Override
   public void setHeaders(Header[] headers)
   {
      throw new UnsupportedOperationException("setHeader(Header[])");
   }

   @Override
   public void removeHeader(Header header)
   {
      throw new UnsupportedOperationException("removeHeader(String)");
   }

   @Override
   public void removeHeaders(String name)
   {
      throw new UnsupportedOperationException("removeHeaders(String)");
   }

   @Override
   public HeaderIterator headerIterator()
   {
      return new PseudoHeaderIterator(headers);
   }

   @Override
   public HeaderIterator headerIterator(String name)
   {
      // Iterates over a fresh array of the matches from getHeaders.
      return new PseudoHeaderIterator(getHeaders(name));
   }

   private final HttpEntity readEntity(InputStream responseFile) throws IOException
   {  
      // mimeType      
      ContentType ct = null;
      // With no Content-Type header ct stays null and the entity carries no content type; a
      // malformed value makes ContentType.parse throw.
      Header h = getFirstHeader("Content-Type");
      if (h != null) ct = ContentType.parse(h.getValue());
      // Takes every remaining byte up to end of stream.
      return new ByteArrayEntity(Strings.readBytes(responseFile, null), ct);
   }

   @Override
   public HttpEntity getEntity()
   {
      return entity;
   }

   @Override
   public void setEntity(HttpEntity entity)
   {
      throw new UnsupportedOperationException("setEntity(HttpEntity)");
   }

   @Override
   public Locale getLocale()
   {
      // Falls back to the JVM default on each call until a locale is set; setting null restores
      // the fallback.
      return locale == null ? Locale.getDefault() : locale;
   }

   @Override
   public void setLocale(Locale locale)
   {
      this.locale = locale;
   }

   @Override
   public HttpParams getParams()
   {
      throw new UnsupportedOperationException("getParams()");
   }

   @Override
   public void setParams(HttpParams params)
   {
      throw new UnsupportedOperationException("setParams(HttpParams)");
   }

   @Override
   public void close() throws IOException
   {
      // this class doesn't have any unmanaged resources...
   }

   /**
    * Walks the array it is given by advancing position; it holds that array without copying it.
    */
   private class PseudoHeaderIterator implements HeaderIterator
   {
      private final Header[] headers;
      private int position = 0;

      private PseudoHeaderIterator(Header[] _headers)
      {
         headers = _headers;
      }
      @Override
      public Header next()
      {
         if (position < headers.length) return headers[position++];
         throw new NoSuchElementException();
      }
      @Override
      public boolean hasNext()
      {
         return position < headers.length;
      }
      @Override
      public Header nextHeader()
      {
         // Unlike next(), this does no bounds check, so past the end the array access throws
         // ArrayIndexOutOfBoundsException.
         return headers[position++];
      }
      @Override
      public void remove()
      {
         throw new UnsupportedOperationException("PseudoHeaderIterator.remove()");
      }
   }

   /**
    * Carries the header block as an array, plus the embedded body, which is null when no length
    * line was present.
    */
   private static class ParsedContent
   {
      private BasicHeader[] headers;
      private HttpEntity body;
      private ParsedContent(ArrayList<BasicHeader> h, byte[] rawContent)
      {
         headers = h.toArray(new BasicHeader[h.size()]);
         body = rawContent == null ? null : new ByteArrayEntity(rawContent);
      }
   }
   
   /**
    * Chooses how the resource constructor finds its content; the chosen name also becomes the
    * protocol name in the status line.
    */
   public static enum SourceKind
   {
      /**
       * Looks the resource up through the session.
       */
      RES,

      /**
       * Reads a file from the file system.
       */
      FILE,

      /**
       * Reads the resource from a URL.
       */
      JAR
   };
}
