package dratalix.autorestphoenix.api.query;

import java.util.ArrayList;
import java.util.List;

import dratalix.autorestphoenix.api.OffsetLimit;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.metadata.Table;

/**
 * A read of one table as the SQL engine hands it to a session: the table, the columns to return,
 * the WHERE tree (null for none), the ORDER BY columns, the row window and the statement
 * parameters that ValueExpression nodes read. Nested child tables (LIST/MAP/UDT children read
 * with the rows) are child queries.
 */
public class Query {

	private final Table table;
	private final MetadataField[] fields;
	private final QueryOptions options;
	private final Object[] parameters;
	private final List<MetadataField> orderFields = new ArrayList<MetadataField>();
	private final List<Boolean> orderDescending = new ArrayList<Boolean>();
	private final List<Query> children = new ArrayList<Query>();
	private OffsetLimit offsetLimit;
	private String continuation;

	/**
	 * @param table The table read.
	 * @param fields The columns returned, in order.
	 * @param options The WHERE tree, or null.
	 * @param parameters The statement parameter values, shared with ValueExpression nodes; may be
	 *           null when there are none.
	 */
	public Query(Table table, MetadataField[] fields, QueryOptions options, Object[] parameters) {
		this.table = table;
		this.fields = fields;
		this.options = options;
		this.parameters = parameters == null ? new Object[0] : parameters;
	}

	/**
	 * The table read; its definition is the adapter's table node.
	 */
	public Table getRootNode() {
		return this.table;
	}

	public QueryOptions getOptions() {
		return this.options;
	}

	public int getFieldCount() {
		return this.fields.length;
	}

	public MetadataField getField(int index) {
		return this.fields[index];
	}

	public Object[] getParameters() {
		return this.parameters;
	}

	public void addOrder(MetadataField field, boolean descending) {
		this.orderFields.add(field);
		this.orderDescending.add(descending);
	}

	public int getOrderCount() {
		return this.orderFields.size();
	}

	public MetadataField getOrderField(int index) {
		return this.orderFields.get(index);
	}

	public boolean isDescending(int index) {
		return this.orderDescending.get(index);
	}

	public void setOffsetLimit(OffsetLimit offsetLimit) {
		this.offsetLimit = offsetLimit;
	}

	/**
	 * The row window, or null to read all rows.
	 */
	public OffsetLimit getOffsetLimit() {
		return this.offsetLimit;
	}

	/**
	 * A next-page token to resume from; when set, reading starts there instead of at the offset.
	 */
	public String getContinuation() {
		return this.continuation;
	}

	public void setContinuation(String continuation) {
		this.continuation = continuation;
	}

	public void addChild(Query child) {
		this.children.add(child);
	}

	public int getSize() {
		return this.children.size();
	}

	public Query getChild(int index) {
		return this.children.get(index);
	}

	/**
	 * True for a plain scan: no WHERE, no ORDER BY and no child queries.
	 */
	public boolean isSimple() {
		return this.options == null && this.orderFields.isEmpty() && this.children.isEmpty();
	}
}
