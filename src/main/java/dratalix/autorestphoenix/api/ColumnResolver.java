package dratalix.autorestphoenix.api;

import java.util.HashMap;
import java.util.Map;

import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.query.OrExpression;
import dratalix.autorestphoenix.api.query.ComparisonExpression;
import dratalix.autorestphoenix.api.query.FieldTest;
import dratalix.autorestphoenix.api.query.ExistsExpression;
import dratalix.autorestphoenix.api.query.InExpression;
import dratalix.autorestphoenix.api.query.LikeExpression;
import dratalix.autorestphoenix.api.query.AndExpression;
import dratalix.autorestphoenix.api.query.NotExpression;
import dratalix.autorestphoenix.api.query.IsNullExpression;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.query.QueryRecordBase;
import dratalix.autorestphoenix.api.query.UnknownExpression;
import dratalix.autorestphoenix.api.zephyr.QueryParam;
import dratalix.autorestphoenix.api.zephyr.ZephyrConnection;

/**
 * Base for resolvers that match a query and its field values against candidate query parameters,
 * trying successive alias maps until the abstract resolve finds a match. resolveParam keeps only
 * the first match and resolveParams keeps all of them. Both throw the session's no-matching-URI
 * error when strict is set and nothing matched. The class also acts as a query expression visitor
 * whose visit methods all do nothing, so subclasses override only the expression kinds they
 * inspect.
 */
public abstract class ColumnResolver extends QueryRecordBase {

	/**
	 * Shared alias map used for the first resolve attempt; nothing in this class adds entries to
	 * it.
	 */
	private static final Map<String,String> typeAliases
			= new HashMap<String,String>();

	public final QueryParam resolveParam(AbstractSession session,
			Query query, Map<MetadataField,Object> values,
			QueryParam[] parameters, boolean strict) throws PhoenixException
	{
		QueryParam[] params = resolve(session, query, values,
				parameters, typeAliases);
		// Only a ZephyrConnection session gets a second attempt, using its query options as the
		// alias map.
		if (params == null && session instanceof ZephyrConnection)
			params = resolve(session, query, values, parameters,
					((ZephyrConnection)session).getQueryOptions());
		if (params == null && strict)
			throw session.getErrors().noMatchingUri(
					query.getRootNode(), parameters);
		// A null result and an empty array both yield null; otherwise only the first match is
		// returned.
		return params == null || params.length == 0 ? null : params[0];
	}

	public final QueryParam[] resolveParams(AbstractSession session,
			Query query, Map<MetadataField,Object> values,
			QueryParam[] parameters, boolean strict) throws PhoenixException
	{
		QueryParam[] params = resolve(session, query, values,
				parameters, typeAliases);
		if (params == null) {
			if (session instanceof ZephyrConnection)
				params = resolve(session, query, values, parameters,
						((ZephyrConnection)session).getQueryOptions());
			else {
				// For other sessions, a third map is built from the root node's columns, from each
				// mapping name to the column's label, skipping columns that have no label.
				Map<String,String> aliases = new HashMap<>();
				for (MetadataField child : query.getRootNode().getColumns())
					if (child.getLabel() != null) 
						aliases.put(child.getMapping().getName(), child.getLabel());
				params = resolve(session, query, values, parameters, aliases);
			}
		}
		if (params == null && strict)
			throw session.getErrors().noMatchingUri(
					query.getRootNode(), parameters);
		return params == null || params.length == 0 ? null : params;
	}

	protected abstract QueryParam[] resolve(AbstractSession session,
			Query query, Map<MetadataField,Object> values,
			QueryParam[] parameters, Map<String,String> aliases)
			throws PhoenixException;

	/**
	 * Reports whether the text holds a LIKE wildcard ('%' or '_') or a backslash; an empty string
	 * returns false.
	 */
	protected static boolean containsWildcard(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%' 
					|| c == '_'
					|| c == '\\') return true;
		}
		return false;
	}

	@Override
	public void visit(AndExpression ast) throws PhoenixException {}

	@Override
	public void visit(ComparisonExpression ast) throws PhoenixException {}

	@Override
	public void visit(InExpression ast) throws PhoenixException {}

	@Override
	public void visit(OrExpression ast) throws PhoenixException {}

	@Override
	public void visit(IsNullExpression ast) throws PhoenixException {}

	@Override
	public void visit(NotExpression ast) throws PhoenixException {}

	@Override
	public void visit(UnknownExpression ast) throws PhoenixException {}

	@Override
	public void visit(ExistsExpression ast) throws PhoenixException {}

	@Override
	public void visit(LikeExpression ast) throws PhoenixException {}

	@Override
	public void visit(FieldTest ast) throws PhoenixException {}

}
