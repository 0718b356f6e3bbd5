package dratalix.autorestphoenix.api.core;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Static text, stream, header and JSON helpers shared by the HTTP, metadata and adapter code.
 */
public final class Strings {

   public static final Charset CHARSET = StandardCharsets.UTF_8;

   public static final ObjectMapper MAPPER = new ObjectMapper();

   public static final TimeZone DEFAULT_ZONE = TimeZone.getTimeZone("UTC");

   public static final Header ACCEPT_HEADER = new BasicHeader("Accept", "application/json");

   public static final Header CONTENT_TYPE_HEADER = new BasicHeader("Content-Type", "application/json");

   public static final Header DEFAULT_HEADER = new BasicHeader("Accept-Charset", "utf-8");

   public static final Header NO_CACHE_HEADER = new BasicHeader("Cache-Control", "no-cache");

   public static final Header JSON_CONTENT_TYPE = new BasicHeader("Content-Type", "application/json;charset=UTF-8");

   public static final Header XML_CONTENT_TYPE = new BasicHeader("Content-Type", "application/xml;charset=UTF-8");

   public static final Header YAML_CONTENT_TYPE = new BasicHeader("Content-Type", "application/yaml;charset=UTF-8");

   public static final ContentType FORM_CONTENT_TYPE = ContentType.APPLICATION_FORM_URLENCODED;

   private Strings()
   {
   }

   public static boolean isEmpty(String s)
   {
      return s == null || s.isEmpty();
   }

   public static boolean isEmpty(char[] s)
   {
      return s == null || s.length == 0;
   }

   public static boolean isBlank(String s)
   {
      return s == null || s.trim().isEmpty();
   }

   /** True when no entry holds a non-blank text. */
   public static boolean isBlank(String[] s)
   {
      for (int i = 0; s != null && i < s.length; i++) {
         if (!isBlank(s[i])) return false;
      }
      return true;
   }

   /** Splits on sep, keeping empty parts; null gives an empty array. */
   public static String[] split(String s, char sep)
   {
      return s == null ? new String[0] : split(s, 0, sep, -1, false);
   }

   /**
    * Splits s from index start on sep into at most max parts (max <= 0: no limit; the last part
    * keeps the rest), leaving out empty parts when skipEmpty.
    */
   public static String[] split(CharSequence s, int start, char sep, int max, boolean skipEmpty)
   {
      ArrayList<String> parts = new ArrayList<String>();
      String text = s.toString();
      int pos = start;
      while (pos <= text.length()) {
         int end = text.indexOf(sep, pos);
         if (end < 0 || (max > 0 && parts.size() == max - 1)) end = text.length();
         String part = text.substring(pos, end);
         if (!(skipEmpty && part.isEmpty())) parts.add(part);
         pos = end + 1;
      }
      return parts.toArray(new String[parts.size()]);
   }

   public static String join(String[] parts, char sep)
   {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < parts.length; i++) {
         if (i > 0) sb.append(sep);
         sb.append(parts[i]);
      }
      return sb.toString();
   }

   /** Removes every leading and trailing c. */
   public static String trim(String s, char c)
   {
      if (s == null) return null;
      int b = 0, e = s.length();
      while (b < e && s.charAt(b) == c) b++;
      while (e > b && s.charAt(e - 1) == c) e--;
      return s.substring(b, e);
   }

   public static String stripLeading(String s, char c)
   {
      return stripLeading(s, String.valueOf(c));
   }

   /** Removes the leading characters that occur in chars. */
   public static String stripLeading(String s, String chars)
   {
      int b = 0;
      while (b < s.length() && chars.indexOf(s.charAt(b)) >= 0) b++;
      return s.substring(b);
   }

   public static String removeChars(String s, String chars)
   {
      return filter(s, chars, false);
   }

   public static String retainChars(CharSequence s, String chars)
   {
      return filter(s, chars, true);
   }

   private static String filter(CharSequence s, String chars, boolean keep)
   {
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
         if ((chars.indexOf(s.charAt(i)) >= 0) == keep) sb.append(s.charAt(i));
      }
      return sb.toString();
   }

   /** The text from index from up to the first c after it, or to the end. */
   public static String prefixBefore(String s, int from, char c)
   {
      int end = s.indexOf(c, from);
      return s.substring(from, end < 0 ? s.length() : end);
   }

   /** The text after the first n segments of s separated by sep. */
   public static String skipSegments(CharSequence s, int n, char sep)
   {
      String text = s.toString();
      int pos = 0;
      for (int i = 0; i < n && pos >= 0; i++) {
         pos = text.indexOf(sep, pos);
         if (pos >= 0) pos++;
      }
      return pos < 0 ? "" : text.substring(pos);
   }

   /** The position of item among the sep-separated entries of list, or -1. */
   public static int indexOfItem(String list, String item, char sep)
   {
      if (list == null || item == null) return -1;
      String[] items = split(list, sep);
      for (int i = 0; i < items.length; i++) {
         if (items[i].trim().equalsIgnoreCase(item.trim())) return i;
      }
      return -1;
   }

   /** The index of value among options (ignoring case), else the index of dflt, else -1. */
   public static int findOption(String[] options, String value, String dflt)
   {
      for (int pass = 0; pass < 2; pass++) {
         String v = pass == 0 ? value : dflt;
         for (int i = 0; v != null && i < options.length; i++) {
            if (options[i].equalsIgnoreCase(v)) return i;
         }
      }
      return -1;
   }

   /** The decimal number in s, or -1 when s is no number. */
   public static int parseCode(String s)
   {
      try {
         return Integer.parseInt(s.trim());
      } catch (RuntimeException e) {
         return -1;
      }
   }

   public static String repeat(int count, String s)
   {
      return count <= 0 ? "" : s.repeat(count);
   }

   public static byte[] toBytes(CharSequence s)
   {
      return s.toString().getBytes(CHARSET);
   }

   public static String toText(byte[] b)
   {
      return new String(b, CHARSET);
   }

   /** Removes one pair of surrounding double quotes. */
   public static String unquote(String s)
   {
      if (s != null && s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
         return s.substring(1, s.length() - 1);
      return s;
   }

   /** The value of the first header named name (ignoring case), or null. */
   public static String findValue(Header[] headers, String name)
   {
      for (int i = 0; headers != null && i < headers.length; i++) {
         if (headers[i].getName().equalsIgnoreCase(name)) return headers[i].getValue();
      }
      return null;
   }

   /**
    * Reads into buffer until it is full or the stream ends and returns the bytes read (buffer
    * itself when full); with a null buffer reads the whole stream.
    */
   public static byte[] readBytes(InputStream in, byte[] buffer) throws IOException
   {
      if (buffer == null) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         in.transferTo(out);
         return out.toByteArray();
      }
      int n = in.readNBytes(buffer, 0, buffer.length);
      if (n == buffer.length) return buffer;
      byte[] result = new byte[n];
      System.arraycopy(buffer, 0, result, 0, n);
      return result;
   }

   /** Reads at most max characters (max <= 0: all). */
   public static String readFully(Reader in, int max) throws IOException
   {
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[4096];
      int n;
      while ((max <= 0 || sb.length() < max)
            && (n = in.read(buf, 0, max <= 0 ? buf.length : Math.min(buf.length, max - sb.length()))) >= 0) {
         sb.append(buf, 0, n);
      }
      return sb.toString();
   }

   public static void closeQuietly(Closeable c)
   {
      try {
         if (c != null) c.close();
      } catch (IOException e) {
         // nothing to do
      }
   }

   public static void closeQuietly(HttpRequestBase request)
   {
      if (request != null) request.releaseConnection();
   }

   /** Hex of the SHA-256 digest of the text. */
   public static String digest(String text)
   {
      try {
         StringBuilder sb = new StringBuilder();
         for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(CHARSET))) {
            sb.append(String.format("%02x", b & 0xff));
         }
         return sb.toString();
      } catch (java.security.NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   public static String encodeBase64(String text)
   {
      return Base64.getEncoder().encodeToString(text.getBytes(CHARSET));
   }

   /**
    * The address of this host, or null when it cannot be found or is a loopback address and
    * allowLoopback is false.
    */
   public static String resolveClientIp(Boolean allowLoopback)
   {
      try {
         InetAddress a = InetAddress.getLocalHost();
         return (a.isLoopbackAddress() && !allowLoopback.booleanValue()) ? null : a.getHostAddress();
      } catch (IOException e) {
         return null;
      }
   }

   /** The text at the '/'-separated path key of body, or null when absent or JSON null. */
   public static String extractField(JsonNode body, String key)
   {
      JsonNode node = findPath(body, key);
      return node == null || node.isNull() ? null : node.asText();
   }

   /**
    * Follows the '/'-separated field names of path (empty segments skipped), stepping into the
    * first element of an array met on the way; null if absent.
    */
   public static JsonNode findPath(JsonNode node, String path)
   {
      for (String name : split(path, 0, '/', -1, true)) {
         if (node != null && node.isArray()) node = node.get(0);
         if (node == null) break;
         node = node.get(name);
      }
      return node;
   }

   /** The field name of node, matched ignoring case when ignoreCase, else dflt. */
   public static JsonNode lookupNode(JsonNode dflt, JsonNode node, String name, boolean ignoreCase)
   {
      if (node == null || name == null) return dflt;
      JsonNode found = node.get(name);
      if (found == null && ignoreCase) {
         for (Iterator<String> it = node.fieldNames(); it.hasNext();) {
            String field = it.next();
            if (field.equalsIgnoreCase(name)) return node.get(field);
         }
      }
      return found == null ? dflt : found;
   }

   /** The text of field name, or null when absent or JSON null. */
   public static String getString(JsonNode node, String name)
   {
      JsonNode n = node == null ? null : node.get(name);
      return n == null || n.isNull() ? null : n.asText();
   }

   /** The number in field name, or null when absent or not a number. */
   public static Long getLong(JsonNode node, String name)
   {
      JsonNode n = node == null ? null : node.get(name);
      if (n == null || n.isNull()) return null;
      if (n.isNumber()) return Long.valueOf(n.asLong());
      try {
         return Long.valueOf(n.asText().trim());
      } catch (NumberFormatException e) {
         return null;
      }
   }
}
