package dratalix.jdbc.autorest.adapter;

import java.util.LinkedList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.jdbc.pxrest.adapter.JsonNodes;
import dratalix.jdbc.pxrest.adapter.RestAdapter;
import dratalix.jdbc.pxrest.adapter.RestLoader;

/**
 * Fallback reader that copies authentication settings for the session's authenticator type into
 * settings.
 */
public class OAuthAdapter extends RestLoader {
	private final static String[] OAUTH_PARAM_NAMES = { "authuri", "logoffuri", "redirecturi", "tokenuri" };

	protected OAuthAdapter(RestAdapter adapter) {
		super(adapter);
	}

	@Override
	protected void prepare(AbstractSession session, JsonNode node) {
		super.prepare(session, node);

		// Each branch only adds keys. A connection property wins over the "#"-prefixed value in
		// the node.
		switch (session.getAuthenticator().getType()) {
		case Parameter:
			// For URL authentication try to read parameter name and value pair
			String parameter = session.getProperties().getString("authparam");
			// With a null node only the connection property is considered.
			if (node != null) {
				if (Strings.isEmpty(parameter)) {
					parameter = JsonNodes.getText(node, "#authparam");
				}
			}
			if (!Strings.isEmpty(parameter)) {
				settings.setOption("authparam", parameter);
			}
			break;

		case Basic:
		case Header:
			// For HTTP header authentication try to read header name and value pair
			String header = session.getProperties().getString("authheader");
			if (Strings.isEmpty(header)) {
				header = JsonNodes.getText(node, "#authheader");
			}
			if (!Strings.isEmpty(header)) {
				settings.setOption("authheader", header);
			}
			break;

		case OAuth2:
			// For OAuth try to read necessary parameters required for authentication
			loadErrorRules(node);
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the OAuth scope and the optional OAuth endpoint settings.
	 */
	private final void loadErrorRules(JsonNode node) {
		String[] scope = null;
		JsonNode array = JsonNodes.getNode(node, "#scope");
		if (array != null && array.isTextual()) {
			// The trimmed text is split on spaces, so "read write" gives two scope entries.
			scope = Strings.split(array.asText().trim(), 0, ' ', -1, true);
		} else
		if (array != null && array.isArray()) {
			scope = toStringArray(array);
		}
		// When neither a string nor an array is present, no scope key is written.
		if (scope != null) {
			settings.setOptions("scope", scope);
		}

		// Check for optional OAuth parameters in the settings node
		for (String name : OAUTH_PARAM_NAMES) {
			JsonNode property = JsonNodes.getNode(node, "#" + name);
			if (property != null && property.isTextual()) {
				settings.setOption(name, property.asText());
			}
		}
	}

	/**
	 * Keeps only non-empty textual elements, trimmed, so ["a", 1, " "] gives ["a"].
	 */
	private final String[] toStringArray(JsonNode array) {
		List<String> list = new LinkedList<String>();
		for (int ii = 0; ii < array.size(); ii++) {
			if (array.get(ii).isTextual()) {
				String value = array.get(ii).asText().trim();
				if (! value.isEmpty()) {
					list.add(value);
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}
}
