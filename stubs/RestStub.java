/*
 * STAND-IN, not part of the driver: a small local REST/JSON web service in place of the outside
 * services that users point the driver at (sample=, config=, the authentication URIs). These
 * machines reach no such service, so runs and tests use this one, bound to 127.0.0.1.
 *
 * It does the real work on a collection read from stubs/people.json:
 *   GET /people                 the collection; query parameters named after fields filter it
 *                               (field=value); limit with offset, page (1-based) or pageToken pages
 *                               it into {"items": [...], "total": n, "next": token}
 *   GET /paged/people           the same, always paged (page size page.size unless limit is given)
 *   GET /people/{id}            one record
 *   GET /people.rest            the .rest config describing the collection (stubs/people.rest)
 *   GET /staff.json             a small collection with null values (stubs/staff.json)
 *   GET /openapi.json           an OpenAPI document (stubs/openapi.json)
 *   GET /odata/$metadata        an OData service document (stubs/odata-metadata.xml)
 *   GET /odata/People[(id)]     the OData entity set, with $skip and $top
 *   GET /jsdo/catalog.json      a JSDO catalog (stubs/jsdo-catalog.json)
 *   GET /jsdo/rest/PeopleService/People   its resource: {"dsPeople": {"ttPeople": [...]}}
 *   /basic/..., /header/..., /param/..., /oauth/...   the same routes behind Basic, a header token,
 *                               a URL-parameter token and an OAuth2 bearer token (401 otherwise)
 *   POST|GET /oauth/token       OAuth2 token endpoint: grant_type client_credentials (client id and
 *                               secret in a Basic header, the form or the query) and refresh_token
 * Credentials come from stubs/stub.properties. "{base}" in the served documents becomes this
 * service's own base URL. Each request is printed on standard output; port 0 takes a free port.
 *
 * Run from the project root: java -cp <jackson-databind and its jars> stubs/RestStub.java PORT
 * (-Dstubs.dir=DIR when the data files lie elsewhere)
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RestStub
{
   private static final ObjectMapper JSON = new ObjectMapper();
   private static final Set<String> PAGING = Set.of("limit", "offset", "page", "pageToken");

   private final Path dir;
   private final ArrayNode people;
   private final Properties settings = new Properties();
   private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<>();
   private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
   private String base;

   RestStub(Path dir) throws IOException
   {
      this.dir = dir;
      this.people = (ArrayNode) JSON.readTree(dir.resolve("people.json").toFile());
      try (InputStream in = Files.newInputStream(dir.resolve("stub.properties")))
      {
         settings.load(in);
      }
   }

   public static void main(String[] args) throws IOException
   {
      int port = Integer.parseInt(args[0]);
      RestStub stub = new RestStub(Path.of(System.getProperty("stubs.dir", "stubs")));
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      stub.base = "http://127.0.0.1:" + server.getAddress().getPort();
      server.createContext("/", stub::handle);
      server.start();
      Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
      System.out.println("RestStub listening on " + stub.base);
   }

   private void handle(HttpExchange ex) throws IOException
   {
      System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
      try
      {
         String path = ex.getRequestURI().getRawPath();
         Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
         if (path.equals("/oauth/token"))
         {
            if ("POST".equals(ex.getRequestMethod()))
               query.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            token(ex, query);
            return;
         }
         String guard = path.replaceFirst("^/(basic|header|param|oauth)(/.*)$", "$1");
         if (!guard.equals(path))
         {
            if (!authorized(ex, guard, query))
            {
               send(ex, 401, "{\"error\":\"unauthorized\"}", "application/json");
               return;
            }
            path = path.substring(guard.length() + 1);
            query.remove(settings.getProperty("param.name"));
         }
         route(ex, URLDecoder.decode(path, StandardCharsets.UTF_8), query);
      }
      catch (RuntimeException e)
      {
         send(ex, 400, JSON.createObjectNode().put("error", String.valueOf(e.getMessage())).toString(),
               "application/json");
      }
   }

   private void route(HttpExchange ex, String path, Map<String, String> query) throws IOException
   {
      switch (path)
      {
         case "/people.rest":
         case "/openapi.json":
         case "/jsdo/catalog.json":
         case "/staff.json":
            document(ex, path.substring(path.lastIndexOf('/') + 1).replace("catalog", "jsdo-catalog"),
                  "application/json");
            return;
         case "/odata/$metadata":
            document(ex, "odata-metadata.xml", "application/xml");
            return;
         case "/people":
         case "/paged/people":
            sendJson(ex, collection(query, path.startsWith("/paged")));
            return;
         case "/odata/People":
            ArrayNode rows = filter(query);
            int skip = intParam(query, "$skip", 0);
            int top = intParam(query, "$top", rows.size());
            ObjectNode odata = JSON.createObjectNode();
            odata.set("value", slice(rows, skip, top));
            if (skip + top < rows.size())
               odata.put("@odata.nextLink", base + "/odata/People?$skip=" + (skip + top) + "&$top=" + top);
            sendJson(ex, odata);
            return;
         case "/jsdo/rest/PeopleService/People":
            ObjectNode ds = JSON.createObjectNode();
            ds.putObject("dsPeople").set("ttPeople", filter(query));
            sendJson(ex, ds);
            return;
         default:
      }
      String id = path.startsWith("/people/") ? path.substring(8)
            : path.matches("/odata/People\\(\\d+\\)") ? path.replaceAll("\\D", "") : null;
      for (JsonNode row : id == null ? JSON.createArrayNode() : people)
         if (row.path("id").asText().equals(id))
         {
            sendJson(ex, row);
            return;
         }
      send(ex, 404, "{\"error\":\"not found\"}", "application/json");
   }

   /**
    * The filtered collection; a page of it in an envelope when a paging parameter is given, or
    * always when paged, where the page size defaults to the setting page.size.
    */
   private JsonNode collection(Map<String, String> query, boolean paged)
   {
      ArrayNode rows = filter(query);
      if (!paged && query.keySet().stream().noneMatch(PAGING::contains))
         return rows;
      int limit = intParam(query, "limit", paged ? Integer.parseInt(settings.getProperty("page.size")) : rows.size());
      int offset = query.containsKey("pageToken") ? decodeToken(query.get("pageToken"))
            : query.containsKey("page") ? (intParam(query, "page", 1) - 1) * limit
            : intParam(query, "offset", 0);
      ObjectNode page = JSON.createObjectNode();
      page.set("items", slice(rows, offset, limit));
      page.put("total", rows.size());
      if (offset + limit < rows.size())
         page.put("next", Base64.getUrlEncoder().encodeToString(("offset:" + (offset + limit)).getBytes(StandardCharsets.UTF_8)));
      return page;
   }

   private static int decodeToken(String token)
   {
      String text = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
      if (!text.startsWith("offset:"))
         throw new IllegalArgumentException("bad page token");
      return Integer.parseInt(text.substring(7));
   }

   /** Records whose top-level fields equal every field=value parameter that names a field. */
   private ArrayNode filter(Map<String, String> query)
   {
      ArrayNode rows = JSON.createArrayNode();
      for (JsonNode row : people)
      {
         boolean match = true;
         for (Map.Entry<String, String> p : query.entrySet())
            if (row.has(p.getKey()) && row.get(p.getKey()).isValueNode())
               match &= row.get(p.getKey()).asText().equals(p.getValue());
         if (match)
            rows.add(row);
      }
      return rows;
   }

   private static ArrayNode slice(ArrayNode rows, int from, int count)
   {
      ArrayNode page = JSON.createArrayNode();
      for (int i = Math.max(from, 0); i < rows.size() && i < from + count; i++)
         page.add(rows.get(i));
      return page;
   }

   private boolean authorized(HttpExchange ex, String kind, Map<String, String> query)
   {
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      switch (kind)
      {
         case "basic":
            String[] pair = basic(auth);
            return pair != null && pair[0].equals(settings.getProperty("basic.user"))
                  && pair[1].equals(settings.getProperty("basic.password"));
         case "header":
            return settings.getProperty("token").equals(ex.getRequestHeaders().getFirst(settings.getProperty("header.name")));
         case "param":
            return settings.getProperty("token").equals(query.get(settings.getProperty("param.name")));
         default:
            return auth != null && auth.startsWith("Bearer ") && accessTokens.containsKey(auth.substring(7));
      }
   }

   /** The token endpoint: issues a bearer token and a refresh token, or answers 400/401. */
   private void token(HttpExchange ex, Map<String, String> form) throws IOException
   {
      String grant = form.getOrDefault("grant_type", "");
      if (grant.equals("client_credentials"))
      {
         String[] client = basic(ex.getRequestHeaders().getFirst("Authorization"));
         if (client == null)
            client = new String[] { form.get("client_id"), form.get("client_secret") };
         if (!settings.getProperty("oauth.clientid").equals(client[0])
               || !settings.getProperty("oauth.clientsecret").equals(client[1]))
         {
            send(ex, 401, "{\"error\":\"invalid_client\"}", "application/json");
            return;
         }
      }
      else if (!grant.equals("refresh_token") || refreshTokens.remove(form.getOrDefault("refresh_token", "")) == null)
      {
         send(ex, 400, "{\"error\":\"invalid_grant\"}", "application/json");
         return;
      }
      String access = UUID.randomUUID().toString();
      String refresh = UUID.randomUUID().toString();
      accessTokens.put(access, true);
      refreshTokens.put(refresh, true);
      sendJson(ex, JSON.createObjectNode().put("access_token", access).put("token_type", "Bearer")
            .put("expires_in", 3600).put("refresh_token", refresh));
   }

   /** user and password of a Basic header (the "Basic " word may be missing), or null. */
   private static String[] basic(String header)
   {
      if (header == null || header.startsWith("Bearer "))
         return null;
      String text = new String(Base64.getDecoder().decode(header.replaceFirst("^Basic ", "").trim()), StandardCharsets.UTF_8);
      int colon = text.indexOf(':');
      return colon < 0 ? null : new String[] { text.substring(0, colon), text.substring(colon + 1) };
   }

   private void document(HttpExchange ex, String file, String type) throws IOException
   {
      send(ex, 200, Files.readString(dir.resolve(file)).replace("{base}", base), type);
   }

   private static Map<String, String> parseForm(String raw)
   {
      Map<String, String> map = new LinkedHashMap<>();
      if (raw != null)
         for (String pair : raw.split("&"))
            if (!pair.isEmpty())
            {
               int eq = pair.indexOf('=');
               map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                     eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
      return map;
   }

   private static int intParam(Map<String, String> query, String name, int fallback)
   {
      String value = query.get(name);
      return value == null ? fallback : Integer.parseInt(value);
   }

   private static void sendJson(HttpExchange ex, JsonNode body) throws IOException
   {
      send(ex, 200, body.toString(), "application/json");
   }

   private static void send(HttpExchange ex, int status, String body, String type) throws IOException
   {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
      ex.sendResponseHeaders(status, bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
   }
}
