/*
 * Builds a query parameter that lists a query's distinct field paths, joined by commas and named
 * by the paging config's field-list parameter. It returns null when no parameter name is
 * configured or the query has no fields.
 */
package dratalix.pxrest.profiles.jira;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.jdbc.pxrest.adapter.RestOperation;

public class FieldsParamBuilder {
	public static NameValuePair buildFieldsParam(Query query) {
		// The cast requires the query's root node definition to be a RestOperation.
		dratalix.autorestphoenix.api.core.PagingConfig pagingConfig = ((RestOperation) query.getRootNode().getDefinition()).getSession();
		
		// A null config or a null parameter name yields no parameter at all.
		String fieldListParam = pagingConfig == null ? null : pagingConfig.getFieldListParameter();
		if (fieldListParam == null)
			return null;

		// LinkedHashSet drops repeated paths while keeping first-seen order.
		Set<String> distinct = new LinkedHashSet<>();

		for (int i = 0; i < query.getFieldCount(); i++) {
			String entityPath = query.getField(i).getMapping().getQualifiedName('/');
			String objectPath;

			// Paths under "field/" drop their first segment
			objectPath = Strings.skipSegments((CharSequence) entityPath, entityPath.startsWith("field/") ? 1 : 0, '/');
			distinct.add(objectPath);
		}

		// For example, the paths summary, status, summary join to "summary,status".
		StringBuilder builder = new StringBuilder();
		for (String entity : distinct) {
			if (builder.length() > 0)
				builder.append(',');
			builder.append(entity);
		}

		// A query with zero fields returns null rather than a parameter with an empty value.
		if (builder.length() == 0)
			return null;

		return new BasicNameValuePair(fieldListParam, builder.toString());
	}

}
