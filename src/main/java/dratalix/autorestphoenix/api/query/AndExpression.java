package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * Conditions that must all hold (type 28). The engine also hands BETWEEN over as the AND of a
 * >= and a <= comparison.
 */
public class AndExpression extends QueryOptions {

	private final QueryOptions[] children;

	public AndExpression(QueryOptions... children) {
		super(AND, null);
		this.children = children;
	}

	protected AndExpression(int type, QueryOptions[] children) {
		super(type, null);
		this.children = children;
	}

	public int getCount() {
		return this.children.length;
	}

	public QueryOptions getChild(int index) {
		return this.children[index];
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
