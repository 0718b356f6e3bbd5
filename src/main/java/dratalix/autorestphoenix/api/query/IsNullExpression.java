package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * column IS NULL (type 32); IS NOT NULL is its NotExpression.
 */
public class IsNullExpression extends QueryOptions {

	private final FieldRef fieldRef;

	public IsNullExpression(FieldRef fieldRef) {
		super(IS_NULL, fieldRef.getField());
		this.fieldRef = fieldRef;
	}

	public FieldRef getFieldRef() {
		return this.fieldRef;
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
