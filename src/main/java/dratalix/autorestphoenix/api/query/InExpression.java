package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.MetadataField;

/**
 * column IN (value, ...) (type 30).
 */
public class InExpression extends QueryOptions {

	private final FieldRef fieldRef;
	private final QueryOptions[] values;

	public InExpression(FieldRef fieldRef, QueryOptions... values) {
		super(IN, fieldRef.getField());
		this.fieldRef = fieldRef;
		this.values = values;
	}

	public FieldRef getFieldRef() {
		return this.fieldRef;
	}

	public MetadataField getColumn() {
		return this.fieldRef.getField();
	}

	public int getCount() {
		return this.values.length;
	}

	public QueryOptions getChild(int index) {
		return this.values[index];
	}

	/**
	 * The first list element that is not a literal or parameter, else the first element: type 34
	 * means every element is a literal or parameter.
	 */
	public QueryOptions getOperand() {
		for (QueryOptions v : this.values)
			if (v.getType() != VALUE) return v;
		return this.values[0];
	}

	/**
	 * The values of the list, or null when an element is not a literal or parameter.
	 */
	public Object[] evaluate(AbstractSession session, Object type) {
		for (QueryOptions v : this.values)
			if (!(v instanceof ValueExpression)) return null;
		return evaluateAll(session);
	}

	/**
	 * One entry per list element; null for an element that is not a literal or parameter.
	 */
	public Object[] evaluateAll(AbstractSession session) {
		Object[] result = new Object[this.values.length];
		for (int i = 0; i < result.length; i++)
			if (this.values[i] instanceof ValueExpression)
				result[i] = ((ValueExpression) this.values[i]).getValue();
		return result;
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
