/*
 * Sets up an HTTP CONNECT tunnel through a proxy. create decides whether a proxy applies to the
 * target host. It takes the proxy host and port from the given properties or from the JVM's
 * http.proxy* system properties. It encodes the CONNECT request once, with Basic credentials when
 * the properties carry them. The instance exposes the chosen proxy host and port.
 * sendConnectRequest writes the stored request to a socket the caller supplies, reads the reply
 * headers, and throws ConfigurationException unless the status is 200.
 */
package dratalix.autorestutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Properties;

public class ProxyTunnel
{
   private static final Charset utf8Charset = Charset.forName("UTF-8");
   
   private static final char[] emptyChars = new char[0];

   private final String proxyHost;
   
   private final int proxyPort;

   /**
    * UTF-8 bytes of the full CONNECT request, built once and written as-is on every
    * sendConnectRequest call.
    */
   private final byte[] request;

   public String getProxyHost() {
	return proxyHost;
   }

   public int getProxyPort() {
	return proxyPort;
   }

   private ProxyTunnel(String proxyHost, int proxyPort, CharSequence request) {
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
      byte[] bytes;
      try
      {
         bytes = request.toString().getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         // Falls back to the platform default encoding if UTF-8 is not supported.
         bytes = request.toString().getBytes();
      }
      this.request = bytes;
   }
   
   /**
    * Returns null when no proxy applies to the host. A port of 0 leaves ":port" out of the request
    * target, so host h with port 443 gives "CONNECT h:443 HTTP/1.1", then "Host: h" and a blank
    * line.
    */
   public static ProxyTunnel create(String host,
         int port,
         Properties properties) {
      final String proxyHost = resolveProxyHost(host, properties);
      if (proxyHost == null)
         return null;
      
      final char[] encodedAuth = getProxyAuth(properties);
      StringBuilder request = new StringBuilder();
      request.append("CONNECT ").append(host);
      if (port != 0)
         request.append(':').append(port);
      request.append(" HTTP/1.1\r\nHost: ").append(host);
      if (encodedAuth != null)
         request.append("\r\nProxy-authorization: Basic ").append(encodedAuth);
      request.append("\r\n\r\n");

      // The port is resolved separately from the host: the "proxyPort" property first, then
      // http.proxyPort, then 80. So a host taken from the properties can pair with the system
      // port.
      final int proxyPort = resolvePort(
            properties,
            80);
      return new ProxyTunnel(proxyHost, proxyPort, request);
   }

   /**
    * Reads the reply one byte at a time and turns CRLF or a bare CR into a single '\n'. It stops
    * at end of stream or at the first blank line, so only the headers are consumed.
    */
   public void sendConnectRequest(Socket socket)
      throws ConfigurationException
   {
      StringBuilder reply = new StringBuilder();
      try
      {
         socket.getOutputStream().write(request);
         InputStream input = socket.getInputStream();
         int prev;
         int curr = 0;
         int pending = -1;
         for (;;)
         {
            prev = curr;
            if (pending != -1)
            {
               curr = pending;
               pending = -1;
            }
            else
            {
               curr = input.read();
               if (curr == '\r')
               {
                  curr = input.read();
                  if (curr != '\n')
                  {
                     // a bare CR counts as a line end; keep the next character for the following round
                     pending = curr;
                     curr = '\n';
                  }
               }
            }
            // prev starts at 0, so a leading newline is kept. Two newlines in a row end the
            // headers, and the second one is not appended.
            if (curr == -1 || (curr == '\n' && prev == '\n'))
               break;
            reply.append((char) curr);
         }
      }
      catch (IOException e)
      {
         throw new ConfigurationException(e, 1076, e.getMessage());
      }

      // The status code is the three characters after the first space. For "HTTP/1.1 200 OK\n", i
      // is 8 and the substring from 9 to 12 is "200". The newline kept after the status line meets
      // the i + 4 length check.
      int i = 0;
      while (i < reply.length() && reply.charAt(i) != ' ')
         ++i;
      if (i + 4 >= reply.length())
         throw new ConfigurationException(1076, "NO STATUS");
      if (!reply.substring(i+1, i+4).equals("200"))
      {
         // For a non-200 reply, the message is the status line cut at its first control character.
         i = 0;
         while (i < reply.length() && reply.charAt(i) >= ' ')
            ++i;
         throw new ConfigurationException(1076, reply.substring(0, i));
      }
   }

   /**
    * Credentials are used only when the Properties object also implements ProxyCredentials. A null
    * or empty user means no authorization, and a null password counts as empty. User u with
    * password p is encoded as Base64 of "u:p".
    */
   private static char[] getProxyAuth(Properties properties)
   {
      if (!(properties instanceof ProxyCredentials))
         return null;
      ProxyCredentials proxyCredentials = (ProxyCredentials) properties;

      char[] proxyUser = nullIfEmptyChars(proxyCredentials.getUser());
      if (proxyUser == null)
         return null;
      char[] proxyPassword = orEmptyChars(proxyCredentials.getPassword());
      
      // One extra slot holds the ':' between user and password.
      char[] auth = new char[proxyUser.length + proxyPassword.length + 1];
      System.arraycopy(proxyUser, 0, auth, 0, proxyUser.length);
      auth[proxyUser.length] = ':';
      System.arraycopy(proxyPassword, 0, auth, proxyUser.length + 1, proxyPassword.length);
      byte[] authBytes;
      try
      {
         authBytes = new String(auth).getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         authBytes = new String(auth).getBytes();
      }
      return Base64Codec.encode(authBytes);
   }

   private static int resolvePort(Properties properties, int defaultPort)
   {
      int proxyPort = parsePort(properties.getProperty("proxyPort"));
      if (proxyPort == 0)
         proxyPort = parsePort(System.getProperty("http.proxyPort"));
      return proxyPort == 0 ? defaultPort : proxyPort;
   }

   /**
    * An explicit "proxyHost" property wins and skips the non-proxy list. Only http.proxyHost is
    * checked against the '|'-separated http.nonProxyHosts patterns.
    */
   private static String resolveProxyHost(String host, Properties properties)
   {
      String proxyHost = nullIfEmpty(properties.getProperty("proxyHost"));
      if (proxyHost != null)
         return proxyHost;
      proxyHost = nullIfEmpty(System.getProperty("http.proxyHost"));
      if (proxyHost == null)
         return null;
      String nonProxyHosts = nullIfEmpty(System.getProperty("http.nonProxyHosts"));
      if (nonProxyHosts == null)
         return proxyHost;
      for (String nonProxyHost : splitList(nonProxyHosts, '|'))
      {
         // The pattern kind is the sum of 1 for a leading '*' and 2 for a trailing '*'. "*.local"
         // gives 1, a suffix test on ".local". A lone "*" gives 3 and matches every host.
         switch ((nonProxyHost.startsWith("*") ? 1 : 0) + (nonProxyHost.endsWith("*") ? 2 : 0))
         {
            case 0:
               if (host.equals(nonProxyHost))
                  return null;
               break;
            case 1:
               if (host.endsWith(nonProxyHost.substring(1)))
                  return null;
               break;
            case 2:
               if (host.startsWith(nonProxyHost.substring(0, nonProxyHost.length() - 1)))
                  return null;
               break;
            default:
               if (nonProxyHost.length() == 1 || host.contains(nonProxyHost.substring(1, nonProxyHost.length() - 1)))
                  return null;
         }
      }
      return proxyHost;
   }

   private static String[] splitList(String list, char separator)
   {
      // (length + 1) / 2 is an upper bound on the item count, because each non-empty item needs a
      // character and a separator. "a||b" sizes to 2 and yields a and b, since empty items are
      // skipped.
      String[] result = new String[(list.length() + 1) >> 1];
      int count = 0;
      int pos = 0;
      while (pos < list.length())
      {
         int sep = list.indexOf(separator, pos);
         if (sep < 0)
            sep = list.length();
         if (pos < sep)
            result[count++] = list.substring(pos, sep);
         pos = sep + 1;
      }
      if (pos < list.length())
         result[count++] = list.substring(pos, list.length());
      // The array is copied down when fewer items were found than the bound.
      if (result.length == count)
         return result;
      String[] result2 = new String[count];
      System.arraycopy(result, 0, result2, 0, result2.length);
      return result2;
   }

   private static char[] nullIfEmptyChars(char[] value)
   {
      return value == null || value.length == 0 ? null : value;
   }

   private static char[] orEmptyChars(char[] value)
   {
      return value == null ? emptyChars : value;
   }

   private static String nullIfEmpty(String value)
   {
      return value == null || value.length() == 0 ? null : value;
   }

   /**
    * Returns 0 for null, blank, non-digit or above-65535 text, and resolvePort reads 0 as unset.
    * Only spaces are trimmed, so " 8080 " gives 8080. The per-digit limit check also keeps result
    * from overflowing.
    */
   private static int parsePort(String portText)
   {
      if (portText == null)
         return 0;
      int i = 0;
      int len = portText.length();
      while (i < len && portText.charAt(i) == ' ')
         ++i;
      while (i < len && portText.charAt(len - 1) == ' ')
         --len;
      if (i == len)
         return 0;
      int result = 0;
      while (i < len)
      {
         char c = portText.charAt(i++);
         if (c < '0' || c > '9')
            return 0;
         result = result * 10 + c - '0';
         if (result > 65535)
            return 0;
      }
      return result;
   }
}
