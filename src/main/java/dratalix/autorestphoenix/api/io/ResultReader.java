package dratalix.autorestphoenix.api.io;

import java.util.ArrayList;

import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.sql.SqlException;

/**
 * Base class for result set producers.
 */
public abstract class ResultReader {
	static String revision = "$Revision: #4 $";

	public static final int NONE = -1;

	/** Connection for requests */
	protected final AbstractDriverConnection owner;
	/** Description of reader's output */
	public final ResultMetadata metadata;

	/**
	 * Never set in this class. Subclasses maintain it for isDone.
	 */
	protected boolean done;

	protected ResultReader(AbstractDriverConnection owner, ResultMetadata metadata) {
		this.owner = owner;
		this.metadata = metadata;
	}

	/**
	 * Open reader's data source.
	 */
	public abstract void open() throws SqlException;

	/**
	 * Fetch the next batch of rows
	 */
	public abstract void fetchBatch(RowBatch batch) throws SqlException;

	/**
	 * Fetch data entries into the given list.
	 *
	 * @param entrySet list of data entries, to be filled in
	 */
	public abstract int fetchRows(int hint, ArrayList<DataEntry> entrySet) throws SqlException;

	public abstract int getRowCount();

	/**
	 * Query string, if any.
	 */
	public String getQuery() {
		// Default for readers without query text, so callers must accept null.
		return null;
	}
	
	public boolean isDone() { 
		return done;
	}

	/**
	 * Statement parameters, if any.
	 */
	public Object[] getParams() {
		// Default for readers without parameters, so callers must accept null.
		return null;
	}

	/**
	 * Describes contents of reader's output.
	 */
	public static class ResultMetadata {
		public final Table table;
		public final dratalix.autorestphoenix.api.metadata.MetadataField[] columns;
		public final dratalix.autorestphoenix.api.metadata.FieldBindingRegistry keys;
		public final int kind;
		public final int mode;
		public final boolean ordered;
		/**
		 * Passed in separately and not derived from columns.length.
		 */
		public final int columnCount; 
		public final dratalix.autorestphoenix.api.metadata.MetadataField keyColumn;
		public final int keyPosition;

		/**
		 * Constructs an instance of ResultMetadata.
		 */
		public ResultMetadata(
				Table table,
				dratalix.autorestphoenix.api.metadata.MetadataField[] columns,
				dratalix.autorestphoenix.api.metadata.FieldBindingRegistry keys, 
				dratalix.autorestphoenix.api.metadata.MetadataField keyColumn,
				int kind, int mode, boolean ordered, int columnCount) {
			this.table = table;
			this.columns = columns;
			this.keys = keys;
			this.keyColumn = keyColumn;
			this.kind = kind;
			this.mode = mode;
			this.ordered = ordered;
			this.columnCount = columnCount;
			
			// index of the first column that belongs to the primary key
			int position = -1;
			// Only kind 3 searches for a key column. For any other kind, or when no column has a
			// primary ordinal of 0 or more, keyPosition stays -1. When kind is 3, columns must be
			// non-null.
			if (kind == 3) {
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].getPrimaryOrdinal() >= 0) {
						position = i;
						break;
					}
				}
			}
			keyPosition = position;
		}
	}
}
