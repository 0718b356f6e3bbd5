/*
 * Holds the per-query state that cursor implementations share: a column index array and a field
 * array, both sized by the query's field count, plus a position, pending parameter buffers, and
 * role indexes that start at DEFAULT_INDEX. The constructor allocates the arrays and then calls
 * the abstract initialize, which subclasses use to fill them.
 */
package dratalix.autorestphoenix.api;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import dratalix.autorestphoenix.api.core.AuthType;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.query.Query;

public abstract class QueryCursor {

	/**
	 * Marks a role index (first, last, type, name, value or count) that initialize has not
	 * assigned.
	 */
	public static final int DEFAULT_INDEX = -1;
	protected final Query query;
	protected final JdbcDialect connection;
	protected int fieldCount;
	protected List<ParamBuffer> pendingItems = new LinkedList<ParamBuffer>();
	protected ColumnResolver resolver = null;
	protected boolean done;
	protected String label;
	protected String name;
	protected AuthType stream;
	protected final int[] columnIndexes;
	protected final MetadataField[] columns;
	protected int position;
	protected Map<MetadataField,Object> values;
	protected int firstIndex = DEFAULT_INDEX;
	protected int lastIndex = DEFAULT_INDEX;
	protected int typeIndex = DEFAULT_INDEX;
	protected int nameIndex = DEFAULT_INDEX;
	protected int valueIndex = DEFAULT_INDEX;
	protected int countIndex = DEFAULT_INDEX;
	
	protected QueryCursor(Query query, AbstractSession session)
	{
		this.query = query;
		this.connection = session.getDialect();
		this.label = null;
		final int fieldCount = query.getFieldCount();
		this.columnIndexes = new int[fieldCount];
		this.columns = new MetadataField[fieldCount];
		this.position = 0;
		// This runs inside the constructor, before any subclass field initializers execute, so
		// initialize must not rely on subclass fields set by initializers.
		this.initialize(session);
	}

	protected abstract void initialize(AbstractSession session);

	public Query getQuery() {
		return query;
	}

	/**
	 * Returns null when there is no query or no root node; otherwise it returns the root node's
	 * definition cast to DefinitionFactory.
	 */
	public DefinitionFactory getOwnerNode() {
		if (this.query == null) return null;
		else if (this.query.getRootNode() == null) return null;
		else return (DefinitionFactory)this.query.getRootNode().getDefinition();
	}

	public boolean isDone() {
		return done;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the cursor's own array, so changes made by the caller are seen by the cursor.
	 */
	public int[] getColumnIndexes() {
		return this.columnIndexes;
	}
	
	public int getColumnIndex(int n) {
		return this.columnIndexes[n];
	}

	public MetadataField[] getColumns() {
		return this.columns;
	}

	public int getPosition() {
		return this.position;
	}
	
	public int getFirstIndex() {
		return firstIndex;
	}
	
	public int getLastIndex() {
		return lastIndex;
	}
	
	public int getTypeIndex() {
		return typeIndex;
	}
	
	public int getNameIndex() {
		return nameIndex;
	}
	
	public int getValueIndex() {
		return valueIndex;
	}
	
	public int getCountIndex() {
		return countIndex;
	}
	
	public Map<MetadataField, Object> getValues() {
		return values;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return this.label;
	}
}
