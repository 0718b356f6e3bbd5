/*
 * Builds and sends one sample HTTP request for a REST resource, parses the reply into a
 * ValueProfile tree, and returns a ResourceContext placed at the end of the longest chain of
 * single-child containers. scanSampleURI drives the flow: it executes the request through the
 * session, turns an HTML reply into a stream for the same JSON parser, walks the tree to derive
 * the resource path, then attaches values taken from the request itself. Those come from the query
 * string for GET, the JSON body for POST and the resource's query-parameter map for every request,
 * and body JSON is flattened recursively by addNodeValues.
 */
package dratalix.jdbc.pxrest.scanner;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.AuthType;
import dratalix.autorestphoenix.api.core.CachingInputStream;
import dratalix.autorestphoenix.api.core.DurationFormatter;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.ResponseFormat;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.jdbc.pxrest.adapter.RestResource;
import dratalix.jdbc.pxrest.adapter.RestOperation;
import dratalix.jdbc.pxrest.adapter.UrlCodec;

public class SampleScanner {

	/**
	 * The session must also be an AbstractDriverConnection, because its logBuilder is read through
	 * a cast; otherwise a ClassCastException is thrown after the request has already run. The
	 * response stream is closed in finally whether parsing succeeds or throws.
	 */
	public ResourceContext scanSampleURI(final AbstractSession session, final RestResource request, final RestOperation operation, final TypeMappingOptions options) throws IOException {
		CachingInputStream cacheStream = null;
		try {
			final AuthType method = request.getMethod();
			final URI uri = request.getUri();
			final String body = request.getBody();
			// A body that Strings.isEmpty reports as empty is sent with no entity at all.
			final HttpRequestBase creq = method.createRequest(uri.toString(), Strings.isEmpty(body) ? null : new StringEntity(body, Strings.CHARSET));
			creq.setHeader(Strings.ACCEPT_HEADER);
			creq.setHeader(Strings.CONTENT_TYPE_HEADER);
			// Resource parameters are set after the fixed Accept and Content-Type headers, so a
			// parameter with either name replaces that header.
			if (request.getParameters() != null)
				for (final NameValuePair p : request.getParameters()) {
					creq.setHeader(p.getName(), p.getValue());
				}
			final ApiResponse trace = session.execute(creq, OperationKind.SELECT, null, ResponseFormat.STREAM_JSON, "sampleURI");
			cacheStream = trace.getStream();
			final AsyncLogBuilder logger = ((AbstractDriverConnection)session).logBuilder;
			if (logger.isFine()) {
				logger.reset().addString("sample", cacheStream.toString()).logMessage(Level.FINE, "Scanner.scanSampleURI");
			}
			if (logger.isConfig()) {
				logger.begin("Starting scan").addString("format", session.getDefaultProperties().getString("schemaformat")).addString("uri", uri.toString()).logMessage(Level.CONFIG, "Scanner.scanSampleURI");
			}
			// Timing starts after the HTTP call returns, so the logged duration covers parsing,
			// path discovery and request values only.
			final long t0 = System.currentTimeMillis();
			final ValueProfile node = operation == null ? new ValueProfile("", options) : new ValueProfile(operation, options);
			final ValueProfile relative;
			if (trace.getFormat() == ResponseFormat.HTML) {
				relative = new JsonParser().parse(new CachingInputStream(new HtmlTabularScanner().scan(trace)), node);
			} else {
				relative = new JsonParser().parse(cacheStream, node);
			}
			ResourceContext value = new ResourceContext("", relative, request);
			final StringBuilder rel = new StringBuilder();
			// descend through single-child objects to find the resource path
			ValueProfile nx;
			// For a reply {"data":{"items":[...]}} the loop appends /data, then /items, and stops
			// on the list, giving path /data/items with nx on the items profile; if the single
			// child is a scalar, the loop breaks and the path ends at its parent.
			for (nx = relative; nx.isObject() && nx.hasSingleChild();) {
				final ValueProfile kid = nx.getSingleChild();
				if (kid.isList() || kid.isObject())
					rel.append('/').append(kid.getName());
				else
					break;
				nx = kid;
			}
			// When no container was descended, the context keeps the empty path and the whole root
			// profile.
			if (rel.length() > 0)
				value = new ResourceContext(rel.toString(), nx, request);
			// Request values are added to the profile at the discovered path, or to the root when
			// no path was found.
			addRequestValues(value.getNode(), uri, creq, body, request.getQueryParams());
			final long t1 = System.currentTimeMillis();
			if (logger.isConfig()) {
				logger.begin("Scan complete").addString("duration", DurationFormatter.format(t1 - t0)).addString("path", value.getPath()).logMessage(Level.CONFIG, "Scanner.scanSampleURI");
			}

			return value;
		} finally {
			Strings.closeQuietly(cacheStream);
		}
	}

	/**
	 * The map is applied for every request and must not be null, since isEmpty is called on it.
	 */
	private final void addRequestValues(final ValueProfile root, final URI uri, final HttpRequestBase request, final String body, final Map<String, String> headers) {
		if (request instanceof HttpGet)
			addQueryValues(root, uri);
		if (request instanceof HttpPost)
			addBodyValues(root, body);
		if (!headers.isEmpty())
			addMapValues(root, headers);
	}

	private final void addQueryValues(final ValueProfile profile, final URI uri) {
		final String query = uri.getQuery();
		if (Strings.isEmpty(query))
			return;
		// Pairs without '=' and pairs starting with '=' (empty key) are skipped, and a trailing
		// '=' gives an empty value: "a=1&b&=x&c=" adds a with 1 and c with "", each key used as
		// both label and path.
		for (final String param : Strings.split(query, '&')) {
			final int eq = param.indexOf('=');
			if (eq <= 0)
				continue;
			final String key1 = UrlCodec.urlDecode((CharSequence) param.substring(0, eq));
			final String val1 = UrlCodec.urlDecode((CharSequence) param.substring(eq + 1));
			profile.addField(key1, key1, val1);
		}
	}

	private final void addBodyValues(final ValueProfile profile, final String body) {
		if (body == null)
			return;
		JsonNode node = null;
		try {
			// JSON that cannot be parsed is ignored, leaving the profile unchanged.
			node = Strings.MAPPER.readTree(body);
		} catch (final IOException e) {
			return;
		}
		addNodeValues(node, "", "", profile);
	}

	protected void addMapValues(final ValueProfile root, final Map<String, String> map) {
		for (final Map.Entry<String, String> e : map.entrySet())
			root.addField(e.getKey(), e.getKey(), e.getValue());
	}

	/**
	 * Labels are joined with '_' and paths with '/', with [i] for array slots:
	 * {"user":{"ids":[7,8]}} yields labels user_ids_0 and user_ids_1 with paths user/ids[0] and
	 * user/ids[1]. A top-level array gives labels _0, _1 and paths [0], [1]. JSON null is a value
	 * node, so Jackson adds it with the text "null".
	 */
	protected void addNodeValues(final JsonNode node, final String label, final String path, final ValueProfile root) {
		if (node.isValueNode())
			root.addField(label, path, node.asText());
		if (node.isArray())
			addArrayValues((ArrayNode)node, label, path, root);
		if (node.isObject())
			addObjectValues((ObjectNode)node, label, path, root);
	}

	private final void addArrayValues(final ArrayNode node, final String label, final String path, final ValueProfile root) {
		for (int index = 0; index < node.size(); index++) {
			// A null label is treated as empty, so the index label still starts with '_'.
			addNodeValues(node.get(index), (label == null ? "" : label) + "_" + index, path + "[" + index + "]", root);
		}
	}

	private final void addObjectValues(final ObjectNode node, final String label, final String path, final ValueProfile root) {
		final Iterator<Map.Entry<String, JsonNode>> values = node.fields();
		while (values.hasNext()) {
			final Map.Entry<String, JsonNode> entry = values.next();
			addNodeValues(entry.getValue(), (Strings.isEmpty(label) ? "" : label + '_') + entry.getKey(), (Strings.isEmpty(path) ? "" : path + '/') + entry.getKey(), root);
		}
	}
}
