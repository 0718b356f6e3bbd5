package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * Conditions of which one must hold (type 29); an OR child is merged into the node.
 */
public class OrExpression extends AndExpression {

	public OrExpression(QueryOptions... children) {
		super(OR, children);
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
