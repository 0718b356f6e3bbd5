package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.MetadataField;

/**
 * A column compared with an operand (types 21 to 26): column = value, >=, >, <, <= or <>.
 */
public class ComparisonExpression extends QueryOptions {

	private final FieldRef fieldRef;
	private final QueryOptions operand;

	public ComparisonExpression(int operator, FieldRef fieldRef, QueryOptions operand) {
		super(operator, fieldRef.getField());
		this.fieldRef = fieldRef;
		this.operand = operand;
	}

	public FieldRef getFieldRef() {
		return this.fieldRef;
	}

	public MetadataField getColumn() {
		return this.fieldRef.getField();
	}

	/**
	 * The right side; type 34 when it is a literal or a parameter.
	 */
	public QueryOptions getOperand() {
		return this.operand;
	}

	/**
	 * The value the column is compared with, or null when the operand is not a literal or
	 * parameter (another column) or is SQL NULL. The engine hands values over in the Java type of
	 * the column, so the type key of the caller needs no conversion here.
	 */
	public Object evaluate(AbstractSession session, Object type) {
		return this.operand instanceof ValueExpression ? ((ValueExpression) this.operand).getValue() : null;
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
