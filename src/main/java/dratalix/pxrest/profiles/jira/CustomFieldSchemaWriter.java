/*
 * Fetches the field list from the REST field endpoint through the transport, keeps only entries
 * flagged as custom, and maps each one to a column type spec in a single JSON object, which is
 * then written to the writer. A spec is either a plain type string or a nested object of specs.
 * Keys take the form id<name>, with [] appended for array fields. setTransport must be called
 * before writeTo, because writeTo uses the stored transport for the URL, the request and logging.
 */
package dratalix.pxrest.profiles.jira;

import java.io.Writer;
import java.util.logging.Level;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.HttpGet;
import dratalix.jdbc.plugin.RestTransport;
import dratalix.jdbc.plugin.JsonResponse;
import dratalix.jdbc.plugin.ResultWriter;

public class CustomFieldSchemaWriter implements ResultWriter {
	/**
	 * Set by setTransport and dereferenced throughout writeTo, so it must be set first.
	 */
	private RestTransport restClient;

	@Override
	public void setTransport(RestTransport restClient) {
		this.restClient = restClient;
	}

	@Override
	public void writeTo(Writer writer)
			throws Exception {
		
        String path = restClient.resolveUrl("/rest/api/2/field");
        HttpGet request = new HttpGet(path);
        JsonResponse response = restClient.execute(request);
        
        ObjectMapper objectMapper = new ObjectMapper();

		ObjectNode result = objectMapper.createObjectNode();
		// Shared template for option-typed fields, copied per field so that result entries never
		// share one node.
		ObjectNode option = objectMapper.createObjectNode();
		option.put("self", "VarChar(1023)");
		option.put("value", "VarChar");
		option.put("id", "BigInt");

		for (JsonNode node : response.getJsonBody()) {
			// path yields a missing node instead of null, and asBoolean is false for a missing
			// node, so entries without a custom flag are skipped.
			JsonNode nCustom = node.path("custom");
			if (!nCustom.asBoolean())
				continue;

			JsonNode nSchema = node.path("schema");

			// Unlike path, get returns null for an absent key, so each custom entry is expected to
			// carry both id and name.
			String id = node.get("id").asText();
			String name = node.get("name").asText();
			// path(...).asText() gives an empty string when the key is absent, which the isEmpty
			// checks below rely on.
			String type = nSchema.path("type").asText();
			String items = nSchema.path("items").asText();
			String custom = nSchema.path("custom").asText();

			// The debug line is built only when FINE logging is enabled.
			if (restClient.isLoggable(Level.FINE)) {
				StringBuilder builder = new StringBuilder();

				builder.append("[id=").append(id).append(']');
				if (!name.isEmpty())
					builder.append("[name=").append(name).append(']');
				builder.append("[type=").append(type).append(']');
				if (!items.isEmpty())
					builder.append("[items=").append(items).append(']');
				if (!custom.isEmpty())
					builder.append("[custom=").append(custom).append(']');

				restClient.log(Level.FINE, builder.toString());
			}

			// For example, id customfield_10010 with name Sprint gives the key
			// customfield_10010<Sprint>, or just customfield_10010 when the name is empty.
			String jsonName = id;
			if (!name.isEmpty())
				jsonName += '<' + name + '>';

			// For arrays, the element type in items decides the column type, and the key gets a []
			// suffix, as in customfield_10010<Sprint>[].
			if (type.equals("array")) {
				type = items;
				jsonName += "[]";
			}

			if (type.equals("string")) {
				if (custom.equals("com.atlassian.jira.plugin.system.customfieldtypes:url"))
					result.put(jsonName, "VarChar(1023)");
				else if (custom.equals("com.atlassian.jira.plugin.system.customfieldtypes:textarea"))
					result.put(jsonName, "LongVarChar");
				else if (custom.equals("com.pyxis.greenhopper.jira:gh-sprint")) {
					ObjectNode value = objectMapper.createObjectNode();
					// Sprint fields use a fixed key built from the id, ignoring the field name and
					// the array suffix computed above.
					result.set(id+"<IssueSprints>[]", value);
					
					// Columns ^1 to ^8 each get a #type and a #extract regular expression.
					putColumnSpec(objectMapper, value, "^1<id>", "#type:BigInt", "#extract:^.*id=([0-9]+).*");
					putColumnSpec(objectMapper, value, "^2<state>", "#type:VarChar(32)", "#extract:^.*,state=([^,]+).*");
					putColumnSpec(objectMapper, value, "^3<name>", "#type:VarChar", "#extract:^.*,name=([^,]+).*");
					putColumnSpec(objectMapper, value, "^4<startDate>", "#type:Timestamp(3)", "#extract:^.*,startDate=([^,]+).*");
					putColumnSpec(objectMapper, value, "^5<endDate>", "#type:Timestamp(3)", "#extract:^.*,endDate=([^,]+).*");
					putColumnSpec(objectMapper, value, "^6<completeDate>", "#type:Timestamp(3)", "#extract:^.*,completeDate=([^,]+).*");
					putColumnSpec(objectMapper, value, "^7<originBoardId>", "#type:BigInt", "#extract:^.*,rapidViewId=([0-9]+).*");
					// Only the goal pattern uses * instead of +, so an empty goal still matches.
					putColumnSpec(objectMapper, value, "^8<goal>", "#type:VarChar(1023)", "#extract:^.*,goal=([^,]*).*");
				} else if (custom.equals("com.atlassian.teams:rm-teams-custom-field-team")) {
					ObjectNode value = objectMapper.createObjectNode();
					value.put("id", "BigInt");
					value.put("title", "VarChar");
					value.put("isShared", "Boolean");
					result.set(jsonName, value);
				} else if (custom.equals("com.atlassian.jpo:jpo-custom-field-parent")) {
					ObjectNode dependency = objectMapper.createObjectNode();
					dependency.put("hasEpicLinkFieldDependency", "Boolean");
					dependency.put("showField", "Boolean");
					
					ObjectNode reason = objectMapper.createObjectNode();
					reason.put("reason", "VarChar");
					reason.put("message", "VarChar(1023)");
					dependency.set("nonEditableReason", reason);
					
					result.set(jsonName, dependency);
				} else
					result.put(jsonName, "VarChar");
			} else if (type.equals("datetime"))
				result.put(jsonName, "Timestamp(3)");
			else if (type.equals("number")) {
				// Float custom numbers map to Double, and every other number maps to BigInt.
				if (custom.equals("com.atlassian.jira.plugin.system.customfieldtypes:float"))
					result.put(jsonName, "Double");
				else
					result.put(jsonName, "BigInt");
			}
			else if (type.equals("option"))
				result.set(jsonName, option.deepCopy());
			else
				result.put(jsonName, "json");
		}

		// The whole object is serialized once, after every field has been processed.
		objectMapper.writeValue(writer, result);
	}

	// Each property is given as "key:value" and split at the first colon.
	private static void putColumnSpec(ObjectMapper objectMapper, ObjectNode value, String columnName,
			String... propertyNames) {
		// The column name maps to a new object that holds the properties. For example,
		// "#type:BigInt" becomes key #type with value BigInt, and colons later in an #extract
		// regex stay in the value. Each property must contain a colon.
		ObjectNode properties = objectMapper.createObjectNode();
		value.set(columnName, properties);

		for (String propName: propertyNames) {
			int index = propName.indexOf(':');
			properties.put(propName.substring(0, index), propName.substring(index+1));
		}
	}
}
