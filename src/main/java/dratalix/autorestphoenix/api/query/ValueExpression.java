package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * A value in a condition (type 34): a literal, or the statement parameter at an index whose value
 * is read from the parameter array of the query when the condition is evaluated.
 */
public class ValueExpression extends QueryOptions {

	private final Object value;
	private final Object[] parameters;
	private final int index;

	/**
	 * A literal value; null stands for SQL NULL.
	 */
	public ValueExpression(Object value) {
		super(VALUE, null);
		this.value = value;
		this.parameters = null;
		this.index = -1;
	}

	/**
	 * The parameter at a zero-based index of the given array.
	 */
	public ValueExpression(Object[] parameters, int index) {
		super(VALUE, null);
		this.value = null;
		this.parameters = parameters;
		this.index = index;
	}

	public boolean isParameter() {
		return this.parameters != null;
	}

	public int getIndex() {
		return this.index;
	}

	public Object getValue() {
		return this.parameters != null ? this.parameters[this.index] : this.value;
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
