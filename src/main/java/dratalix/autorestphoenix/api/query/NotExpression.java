/*
 * Wraps the one condition that a NOT node negates in the WHERE tree.
 */
package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * NOT condition (type 31).
 */
public class NotExpression extends QueryOptions {

	private final QueryOptions operand;

	public NotExpression(QueryOptions operand) {
		super(NOT, null);
		this.operand = operand;
	}

	public QueryOptions getOperand() {
		return this.operand;
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		// The operand is not visited here, so a visitor must call accept on getOperand itself.
		visitor.visit(this);
	}
}
