package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.MetadataField;

/**
 * Node of the WHERE tree of a Query. The type is the operator code the adapters switch on:
 * 21 =, 22 >=, 23 >, 24 <, 25 <=, 26 <>, 27 LIKE, 28 AND, 29 OR, 30 IN, 31 NOT, 32 IS NULL,
 * 33 EXISTS, 34 value (literal or parameter), 35 column reference, 36 boolean column test,
 * 37 a condition the adapter cannot read.
 */
public abstract class QueryOptions {

	public static final int EQ = 21;
	public static final int GE = 22;
	public static final int GT = 23;
	public static final int LT = 24;
	public static final int LE = 25;
	public static final int NE = 26;
	public static final int LIKE = 27;
	public static final int AND = 28;
	public static final int OR = 29;
	public static final int IN = 30;
	public static final int NOT = 31;
	public static final int IS_NULL = 32;
	public static final int EXISTS = 33;
	public static final int VALUE = 34;
	public static final int FIELD = 35;
	public static final int FIELD_TEST = 36;
	public static final int UNKNOWN = 37;

	protected final int type;

	/**
	 * The column the node tests, or null for a node that tests no single column.
	 */
	protected final MetadataField field;

	protected QueryOptions(int type, MetadataField field) {
		this.type = type;
		this.field = field;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * The operator code; the same as getType.
	 */
	public int getOperator() {
		return this.type;
	}

	public MetadataField getField() {
		return this.field;
	}

	/**
	 * Calls the visit method of the visitor for this node's class.
	 */
	public abstract void accept(QueryRecordBase visitor) throws PhoenixException;
}
