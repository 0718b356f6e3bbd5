/*
 * Loads API description documents as Jackson trees and expands their $ref and $call entries in
 * place. loadRest reads through the session's JDBC driver for JDBC sessions, otherwise by HTTP GET
 * in fetchRemote; fetchRemote falls back to loadLocal, which reads a file, a res: resource or a
 * URL and picks JSON or YAML by the leading bytes. YAML becomes the same tree shape through
 * putYamlMap and addYamlItems. resolveReferences walks the tree depth first, merging each target
 * into the node that pointed at it and stopping on cycles. $call entries run a ResultWriter plugin
 * whose requests go through Requestor.
 */
package dratalix.autorestphoenix.api.metadata;

import static dratalix.autorestphoenix.api.PhoenixErrors.createError;
import static dratalix.autorestphoenix.api.PhoenixErrors.malformedUrlError;
import static dratalix.autorestphoenix.api.PhoenixErrors.uriSyntaxError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.ZephyrMetadata;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.ResponseFormat;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.jdbc.plugin.ResultWriter;
import dratalix.jdbc.plugin.RestTransport;
import dratalix.jdbc.plugin.JsonResponse;

/**
 * This is the loader which loads metadata through HTTP/HTTPS.
 * 
 */
public class MetadataLoader {

  private final static byte revision = (byte) 0xfe;

  private final static byte trailer = (byte) 0xff;

  /**
   * Prefixes tested in order by isJson; content whose first bytes equal any row is parsed as JSON,
   * and the final single-brace row covers plain JSON with nothing before the brace.
   */
  private final static byte[][] source = { { 0, 0, revision, trailer, 0, 0, 0, '{' }, 
                      { (byte) 0xff, (byte) 0xfe, 0, 0, '{', 0, 0, 0 },
                      { 0, 0, trailer, revision, 0, 0, '{', 0 }, 
                      { revision, trailer, 0, 0, 0, '{', 0, 0 }, 
                      { revision, trailer, 0, '{' }, 
                      { trailer, revision, '{', 0 },
                      // UTF-8 w/ BOM 
                      { (byte) 0xef, (byte) 0xbb, (byte) 0xbf, '{' }, 
                      { '{' } };

  /**
   * Shared by all threads and only used through the synchronized formatDate, because
   * SimpleDateFormat keeps mutable state and is not thread-safe.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

  /**
   * Pairs a parsed body with the format it was read as; the no-argument form is filled in field by
   * field by loadLocal.
   */
  private static class Document {
    ResponseFormat format;
    JsonNode      content;

    public Document() {
    }

    public Document(ApiResponse response) {
      content = response.getBody();
      format = response.getFormat();
    }
  }

  public MetadataLoader() {
  }

  /**
   * Returns the raw tree without resolving references. For a JDBC session the uri is required and
   * the stream is always parsed as JSON; otherwise fetchRemote takes its HTTP branch, since the
   * session is non-null once isJdbc has been called on it.
   */
  public JsonNode loadRest(AbstractSession session, String uri) throws IOException {

    if (session.isJdbc()) {
      if (Strings.isBlank(uri)) {
        throw new IOException("REST Config file name cannot be null when cloud persistence info" + " is set");
      }
      InputStream in = session.getJdbcDriver().openInputStream(uri);
      try {
        return Strings.MAPPER.readValue(in, JsonNode.class);
      } finally {
        Strings.closeQuietly(in);
      }
    } else {
      Document doc = fetchRemote(session, uri);
      return doc.content;
    }
  }

  /**
   * A null session means there is no transport and the uri is read locally; in this class only
   * resolveNode can pass null here.
   */
  private final Document fetchRemote(AbstractSession session, String uri) throws IOException {
    if (session == null) {
      return loadLocal(uri);
    } else {
      HttpGet get = new HttpGet(uri);
      // Ranks JSON first (q=1.0), then the YAML media types (0.5), then XML (0.3).
      get.setHeader("Accept", "application/json;q=1.0,application/yaml;q=0.5,text/yaml;q=0.5,application/x-yaml;q=0.5,text/x-yaml;q=0.5,application/xml;q=0.3");
      get.setHeader(Strings.DEFAULT_HEADER);

      // AUTO is passed instead of JSON because the Accept header also allows YAML and XML bodies.
      ApiResponse response = session.execute(get, OperationKind.API, null, ResponseFormat.AUTO, "readSwagger");

      return new Document(response);
    }
  }

  private final Document loadLocal(String uri) throws IOException {
    InputStream in = null;
    try {
      File file = new File(uri);
      // Order of checks: an existing file path wins, then the res: prefix, and anything else is
      // parsed as a URL, so a local file whose name looks like a URL is still read from disk.
      if (file.exists()) {
        in = new FileInputStream(file);
      } else if (uri.startsWith("res:")) {
        in = AbstractSession.findResourceStream((JdbcDialect) null, (AsyncLogBuilder) null, uri);
      } else {
        // Text that is neither an existing file nor res: and is not a valid URL throws
        // MalformedURLException, mapped below to the driver's malformed-URL error.
        URL url = new URL(uri);
        in = url.openStream();
      }

      // The whole body is buffered so its first bytes can be sniffed and then parsed from the same
      // array.
      byte[] content = Strings.readBytes(in, null);
      
      Document doc = new Document();

      // Anything not matching a JSON prefix, including empty content or content starting with
      // whitespace, is handed to the YAML reader.
      if (isJson(content)) {
        doc.content = Strings.MAPPER.readValue(content, JsonNode.class);
        doc.format = ResponseFormat.JSON;
      } else {
        doc.content = readYaml(new ByteArrayInputStream(content));
        doc.format = ResponseFormat.YAML;
      }
      return doc;
    } catch (MalformedURLException e) {
      throw malformedUrlError(e, uri);
    } finally {
      Strings.closeQuietly(in);
    }
  }

  /**
   * Determines if the content is JSON or not, by looking for a left brace
   * at the start, optionally preceded by a byte order mark.
   * 
   * @return {@code true} for JSON content.
   */
  private static boolean isJson(byte[] input) {
    boolean result = false;

    // Stops at the first matching row. Example: content {"a":1} fails the longer rows and matches
    // the last one-byte row, so it is JSON; an empty array matches no row because hasPrefix
    // rejects any prefix longer than the input.
    for (int i = 0; !result && i < source.length; i++) {
      result = hasPrefix(input, source[i]);
    }

    return result;
  }

  private static final boolean hasPrefix(final byte[] input, final byte[] prefix) {
    // Guards the index loop below, since a prefix longer than the input can never match.
    if (prefix.length > input.length) {
      return false;
    } else {
      for (int i = 0; i < prefix.length; i++) {
        if (input[i] != prefix[i]) {
          return false;
        }
      }
      return true;
    }
  }

  public static JsonNode readYaml(InputStream in) throws IOException {
    // SafeConstructor limits loaded objects to standard YAML types such as maps, lists, sets,
    // strings, numbers, dates and binary, the kinds putYamlMap and addYamlItems convert.
    Yaml yaml = new Yaml(new SafeConstructor());
    Object doc = yaml.load(in);
    ObjectNode result = Strings.MAPPER.createObjectNode();

    // The document root must be a mapping for this cast; the result is always an object node.
    putYamlMap(result, (Map<Object, Object>) doc);

    return result;
  }

  @SuppressWarnings({ "unchecked" })
  private static void putYamlMap(final ObjectNode node, final Map<Object, Object> map) {
    for (Map.Entry<Object, Object> entry : map.entrySet()) {
      // Keys are stringified, so a YAML key 42 becomes the field "42".
      final String name = entry.getKey().toString();
      final Object child = entry.getValue();
      if (child instanceof String)
        node.put(name, (String) child);
      else if (child instanceof Integer)
        node.put(name, (Integer) child);
      else if (child instanceof Boolean)
        node.put(name, (Boolean) child);
      else if (child instanceof Map) {
        ObjectNode c = Strings.MAPPER.createObjectNode();
        Map<Object, Object> m = (Map<Object, Object>) child;
        // The child node is attached before it is filled, so the recursion writes straight into
        // the tree.
        node.set(name, c);
        putYamlMap(c, m);
      } else if (child instanceof List || child instanceof Set) {
        ArrayNode c = Strings.MAPPER.createArrayNode();
        Collection<Object> col = (Collection<Object>) child;
        node.set(name, c);
        addYamlItems(c, col);
      } else if (child == null)
        node.putNull(name);
      else if (child instanceof Long)
        node.put(name, (Long) child);
      else if (child instanceof Double)
        node.put(name, (Double) child);
      else if (child instanceof Date) {
        // Dates become strings through formatDate, in the shared pattern with milliseconds and
        // zone offset.
        node.put(name, formatDate(child));
      } else if (child instanceof byte[]) {
        node.put(name, (byte[]) child);
      } else if (child instanceof BigInteger) {
        BigInteger b = (BigInteger) child;
        // Stored as its decimal string, so values too large for a long keep every digit.
        node.put(name, b.toString());
      } else {
        // Any other value type raises error 9946 with the class name, which aborts the whole
        // conversion.
        throw createError(9946, child.getClass().toString());
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void addYamlItems(final ArrayNode node, final Collection<Object> list) {
    // Mirrors putYamlMap for sequence elements, appending them in the collection's iteration
    // order.
    for (Object child : list) {
      if (child instanceof String)
        node.add((String) child);
      else if (child instanceof Integer)
        node.add((int) child);
      else if (child instanceof Boolean)
        node.add((Boolean) child);
      else if (child instanceof Map) {
        ObjectNode c = Strings.MAPPER.createObjectNode();
        Map<Object, Object> m = (Map<Object, Object>) child;
        node.add(c);
        putYamlMap(c, m);
      } else if (child instanceof List || child instanceof Set) {
        ArrayNode c = Strings.MAPPER.createArrayNode();
        Collection<Object> col = (Collection<Object>) child;
        node.add(c);
        addYamlItems(c, col);
      } else if (child == null)
        node.addNull();
      else if (child instanceof Long)
        node.add((long) child);
      else if (child instanceof Double)
        node.add((double) child);
      else if (child instanceof Date) {
        node.add(formatDate(child));
      } else if (child instanceof BigInteger) {
        BigInteger b = (BigInteger) child;
        node.add(b.toString());
      } else if (child instanceof byte[]) {
        node.add((byte[]) child);
      } else {
        throw createError(9946, child.getClass().toString());
      }
    }
  }

  /**
   * Synchronized on the class because dateFormat is shared and SimpleDateFormat is not
   * thread-safe.
   */
  private final static synchronized String formatDate(Object date) {
    return dateFormat.format((Date) date);
  }

  /**
   * Resolves rootNode in place and returns false as soon as a reference cycle is found; rootUri is
   * the base every relative reference is resolved against, even inside fetched documents.
   */
  public boolean resolveReferences(AbstractSession session, ZephyrMetadata metaSwagger, String rootUri,
      JsonNode rootNode, Map<String, Class<? extends ResultWriter>> plugins) throws IOException {

    // Holds the context names of references being expanded on the current path, so meeting one
    // again means a cycle.
    Stack<String> processed = new Stack<String>();

    return resolveNode(session, metaSwagger, rootUri, rootNode, rootNode, processed, plugins);
  }

  private final boolean resolveNode(AbstractSession session, ZephyrMetadata metaSwagger, String rootUri, JsonNode rootNode,
      JsonNode node, Stack<String> contextSet, Map<String, Class<? extends ResultWriter>> plugins) throws IOException {
    JsonNode refNode = node.get("$ref");
    // With a session, $call is looked at only when there is no $ref, and callNode equals refNode
    // whenever a $ref exists so it alone drives the loop; without a session $call entries are left
    // untouched.
    JsonNode callNode = refNode == null && session != null ? node.get("$call") : refNode; // If
    // AutoRest
    // only
    // handle $ref
    String contextName = null;
    // The same node viewed as an object; the removals and merges below write through it.
    ObjectNode parent = node.isObject() ? (ObjectNode) node : null;
    // Counts the context names pushed at this level so exactly these are popped after the children
    // are done.
    int pushed = 0;
    while (refNode != null || callNode != null) {
      ObjectNode referenced = null;
      if (refNode != null) {
        String ref = refNode.asText();
        int defindex = 0;
        // Example for other.json#/definitions/Pet: '#' is at 10, the file part is fetched relative
        // to rootUri, and findSchema gets the text after "#/", definitions/Pet.
        if ((defindex = ref.indexOf('#')) > 0) {
          URL docUrl = new URL(new URL(rootUri), ref.substring(0, defindex));
          // rootNode is replaced, so local '#' references further down this subtree are looked up
          // in the fetched document.
          rootNode = fetchRemote(session, docUrl.toString()).content;
          // The context name is the fetched document URL followed by the whole ref.
          contextName = docUrl.toString() + ref;
          referenced = findSchema(rootNode, ref.substring(defindex + 2));
        } else {
          // A ref starting with '#', such as #/definitions/Pet, stays in the current rootNode and
          // keys its context on rootUri.
          if (defindex == 0) {
            contextName = rootUri + ref;
            referenced = findSchema(rootNode, ref.substring(defindex + 2));
          } else {
            // No '#': the whole fetched document is the target and also becomes rootNode for local
            // references inside it.
            URL docUrl = new URL(new URL(rootUri), ref);
            rootNode = fetchRemote(session, docUrl.toString()).content;
            contextName = docUrl.toString();
            referenced = (ObjectNode) rootNode;
          }
        }

        // A context name already on the stack ends the whole resolution with false.
        if (contextName != null && contextSet.contains(contextName))
          return false; // Recursive reference
        if (contextName != null) {
          contextSet.push(contextName);
          ++pushed;
        }

        // Removed before the merge, so a $ref carried in from the target survives and is seen on
        // the next loop pass.
        parent.remove("$ref");
      } else {
        StringWriter out = new StringWriter();
        try {
          // A plugin registered under the $call text wins; otherwise the text is taken as a class
          // name and loaded by reflection.
          Class<? extends ResultWriter> pluginClass = plugins == null ? null : plugins.get(callNode.asText());
          if (pluginClass == null)
            pluginClass = loadClass(callNode.asText());
          // newInstance needs an accessible no-argument constructor; the plugin gets a Requestor
          // so its HTTP calls run through this session and metadata, then writes JSON text that is
          // parsed into the object merged below.
          ResultWriter cb = pluginClass.newInstance();
          Requestor req = new Requestor(session, metaSwagger);
          cb.setTransport(req);
          cb.writeTo(out);
          byte[] content = out.toString().getBytes(Strings.CHARSET);
          referenced = (ObjectNode) Strings.MAPPER.readValue(content, JsonNode.class);
        } catch (Exception e) {
          // Any failure, from class loading to a result that is not a JSON object, is wrapped as
          // error 9954 naming the $call text.
          throw createError(null, e, 9954, callNode.asText());
        }
        parent.remove("$call");
      }

      // Each target field is deep-copied over the field of the same name, so later edits never
      // touch the shared target. Example: {$ref: X, description: d} with X = {type: object,
      // description: e} ends as {description: e, type: object}. A target findSchema could not find
      // merges nothing, but the $ref is already gone.
      if (referenced != null) {
        Iterator<Map.Entry<String, JsonNode>> fields = referenced.fields();
        while (fields.hasNext()) {
          Map.Entry<String, JsonNode> e = fields.next();
          JsonNode copy = e.getValue().deepCopy();
          parent.set(e.getKey(), copy);
        }
      }

      // Re-read because merged content can carry a fresh $ref or $call; the loop ends when neither
      // remains.
      refNode = node.get("$ref");
      callNode = refNode == null && session != null ? node.get("$call") : refNode;
    }

    // Children are resolved after this node's own references, so fields brought in by a merge are
    // walked too; the first false from any child ends the walk.
    if (node.isArray()) {
      for (int i = 0; i < node.size(); i++) {
        if (!resolveNode(session, metaSwagger, rootUri, rootNode, node.get(i), contextSet, plugins))
          return false;
      }
    } else if (node.isObject()) {
      List<String> fieldNames = new LinkedList<String>();
      Iterator<String> it = node.fieldNames();
      while (it.hasNext()) {
        fieldNames.add(it.next());
      }
      for (String fieldName : fieldNames) {
        JsonNode child = node.get(fieldName);
        if (!resolveNode(session, metaSwagger, rootUri, rootNode, child, contextSet, plugins))
          return false;
      }
    }

    // Pops only what this level pushed, leaving entries of enclosing references in place for
    // sibling subtrees.
    while (pushed-- > 0)
      contextSet.pop();
    return true;
  }

  @SuppressWarnings("unchecked")
  private static Class<ResultWriter> loadClass(String name) throws ClassNotFoundException {
    return (Class<ResultWriter>) Class.forName(name);
  }

  /**
   * Looks the id up as given, then with a leading '#' removed or added, so definitions/Pet and
   * #definitions/Pet are both tried; null when both lookups miss.
   */
  private final ObjectNode findSchema(JsonNode doc, String id) {
    ObjectNode schema = (ObjectNode) Strings.findPath(doc, id);
    if (schema == null) {
      if (id.startsWith("#"))
        schema = (ObjectNode) Strings.findPath(doc, id.substring(1));
      else
        schema = (ObjectNode) Strings.findPath(doc, '#' + id);
    }
    return schema;
  }

  /**
   * Exposes an ApiResponse to plugins through the JsonResponse interface by delegating each call.
   */
  private static class ResponseWrapper implements JsonResponse {

    private final ApiResponse response;

    private ResponseWrapper(ApiResponse response) {
      super();
      this.response = response;
    }

    @Override
    public final ProtocolVersion getProtocolVersion() {
      return response.getProtocolVersion();
    }

    @Override
    public final int getStatusCode() {
      return response.getStatusCode();
    }

    @Override
    public final String getReasonPhrase() {
      return response.getReasonPhrase();
    }

    @Override
    public JsonNode getJsonBody() {
      return response.getBody();
    }

  }

  /**
   * The RestTransport handed to $call plugins; it sends requests and logs through the session,
   * which it casts to AbstractDriverConnection, so the session must be one.
   */
  private final static class Requestor implements RestTransport {

    private final AbstractSession session;

    private final ZephyrMetadata metaSwagger;

    private Requestor(AbstractSession session, ZephyrMetadata metaSwagger) {
      super();
      this.session = session;
      this.metaSwagger = metaSwagger;
    }

    @Override
    public final JsonResponse execute(HttpRequestBase request) {
      ApiResponse response = null;
      String url = request.toString();
      // Replaces any header of the same name the plugin set with the fixed no-cache, default and
      // content-type values.
      request.setHeader(Strings.NO_CACHE_HEADER);
      request.setHeader(Strings.DEFAULT_HEADER);
      request.setHeader(Strings.CONTENT_TYPE_HEADER);
      try {
        // JSON is forced here since plugins read the body through getJsonBody.
        response = session.execute(request, OperationKind.API, null, ResponseFormat.JSON, "Requestor");
      } catch (Exception e) {
        throw e;
      } finally {
        ((AbstractDriverConnection) session).logBuilder.reset();
        ((AbstractDriverConnection) session).logBuilder.addString("uri", url);
        // The URI is logged at CONFIG whether or not the call throws; the status code is added
        // only when a response came back.
        if (response != null) {
          ((AbstractDriverConnection) session).logBuilder.addField("code", response.getStatusCode());
        }
        ((AbstractDriverConnection) session).logBuilder.logMessage(Level.CONFIG, "requestJSON");

      }
      return new ResponseWrapper(response);
    }

    @Override
    public String resolveUrl(String urlTemplate) {
      try {
        // Expands the template with the session's URI builder against metaSwagger; a
        // URISyntaxException becomes the driver's URI syntax error, unchecked to fit the
        // interface.
        return session.buildUriBuilder(urlTemplate, null, metaSwagger).build().toString();
      } catch (URISyntaxException e) {
        throw uriSyntaxError(e);
      }
    }

    @Override
    public void log(Level level, String message) {
      ((AbstractDriverConnection) session).logBuilder.reset().appendText(message).logMessage(level, "MetaSwagger.requestor");
    }

    @Override
    public boolean isLoggable(Level level) {
      // Lets plugins skip building messages the session log would drop.
      return ((AbstractDriverConnection) session).logBuilder.isLoggable(level);
    }
  }

}
