package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * column LIKE pattern (type 27); % and _ are the wildcards, backslash escapes them.
 */
public class LikeExpression extends ComparisonExpression {

	public LikeExpression(FieldRef fieldRef, QueryOptions pattern) {
		super(LIKE, fieldRef, pattern);
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
