/*
 * Holds the subquery of an EXISTS condition as a WHERE-tree node.
 */
package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * EXISTS (subquery) (type 33).
 */
public class ExistsExpression extends QueryOptions {

	private final Query subquery;

	public ExistsExpression(Query subquery) {
		super(EXISTS, null);
		this.subquery = subquery;
	}

	public Query getSubquery() {
		return this.subquery;
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		// Only this node is visited; a visitor that needs the subquery must read it through
		// getSubquery itself.
		visitor.visit(this);
	}
}
