package dratalix.autorestphoenix.api;

import java.util.HashMap;
import java.util.Map;

import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.query.BetweenFilter;
import dratalix.autorestphoenix.api.query.ComparisonFilter;
import dratalix.autorestphoenix.api.query.ConstantFilter;
import dratalix.autorestphoenix.api.query.ContainsFilter;
import dratalix.autorestphoenix.api.query.InFilter;
import dratalix.autorestphoenix.api.query.LikeFilter;
import dratalix.autorestphoenix.api.query.LogicalFilter;
import dratalix.autorestphoenix.api.query.NotFilter;
import dratalix.autorestphoenix.api.query.NullFilter;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.query.QueryRecordBase;
import dratalix.autorestphoenix.api.query.RangeFilter;
import dratalix.autorestphoenix.api.zephyr.QueryParam;
import dratalix.autorestphoenix.api.zephyr.ZephyrConnection;

public abstract class ColumnResolver extends QueryRecordBase {

	/**
	 * This map is shared by all resolvers and is always the first alias map tried.
	 */
	private static final Map<String,String> typeAliases
			= new HashMap<String,String>();

	/**
	 * Aliases are tried in order: shared aliases, then query options for a ZephyrConnection. When
	 * nothing resolves, strict mode throws. Otherwise the first parameter is returned, or null if
	 * none.
	 */
	public final QueryParam resolveParam(AbstractSession session,
			Query query, Map<MetadataField,Object> values,
			QueryParam[] parameters, boolean strict) throws PhoenixException
	{
		QueryParam[] params = resolve(session, query, values,
				parameters, typeAliases);
		if (params == null && session instanceof ZephyrConnection)
			params = resolve(session, query, values, parameters,
					((ZephyrConnection)session).getQueryOptions());
		if (params == null && strict)
			throw session.getErrorFactory().unresolvedParameters(
					query.getTarget().getParent(), parameters);
		return params == null || params.length == 0 ? null : params[0];
	}

	/**
	 * Like resolveParam, but non-Zephyr sessions get a third try with aliases built from field
	 * labels. This returns null, never an empty array.
	 */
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
				Map<String,String> aliases = new HashMap<>();
				// Unlabelled fields are skipped. If two fields share a mapping name, the later
				// label wins.
				for (MetadataField child : query.getTarget().getFields())
					if (child.getLabel() != null) 
						aliases.put(child.getMapping().getName(), child.getLabel());
				params = resolve(session, query, values, parameters, aliases);
			}
		}
		if (params == null && strict)
			throw session.getErrorFactory().unresolvedParameters(
					query.getTarget().getParent(), parameters);
		return params == null || params.length == 0 ? null : params;
	}

	protected abstract QueryParam[] resolve(AbstractSession session,
			Query query, Map<MetadataField,Object> values,
			QueryParam[] parameters, Map<String,String> aliases)
			throws PhoenixException;

	/**
	 * Percent and underscore are LIKE wildcards, and backslash is counted too because it escapes
	 * them. A null value throws NullPointerException.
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

	/**
	 * These visits do nothing. Subclasses override only the filter kinds they handle.
	 */
	@Override
	public void visit(LogicalFilter ast) throws PhoenixException {}

	@Override
	public void visit(ComparisonFilter ast) throws PhoenixException {}

	@Override
	public void visit(InFilter ast) throws PhoenixException {}

	@Override
	public void visit(BetweenFilter ast) throws PhoenixException {}

	@Override
	public void visit(NullFilter ast) throws PhoenixException {}

	@Override
	public void visit(NotFilter ast) throws PhoenixException {}

	@Override
	public void visit(RangeFilter ast) throws PhoenixException {}

	@Override
	public void visit(ContainsFilter ast) throws PhoenixException {}

	@Override
	public void visit(LikeFilter ast) throws PhoenixException {}

	@Override
	public void visit(ConstantFilter ast) throws PhoenixException {}

}
