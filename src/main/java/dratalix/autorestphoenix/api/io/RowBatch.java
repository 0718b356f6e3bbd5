/*
 * Holds a fixed number of result rows for one result table, filled in order through an internal
 * cursor, along with optional per-row key arrays and DataEntry objects. The constructor sizes rows
 * and keyRows and records where each key column sits in a source row. The add and append methods
 * each fill the next slot. split then cuts a filled batch into smaller batches that share the same
 * row arrays.
 */
package dratalix.autorestphoenix.api.io;

import java.util.ArrayList;

import dratalix.autorestphoenix.api.metadata.Table;

/**
 * Container for result set rows.
 */
public class RowBatch {
	static String revision = "$Revision: #4 $";

	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;
	public static final int KIND_THREE = 3;
	public static final int KIND_FOUR = 4;
	public static final int KIND_FIVE = 5;

	public final int kind;
	public final Table resultTable;
	public final dratalix.autorestphoenix.api.metadata.MetadataField[] columns;
	public final dratalix.autorestphoenix.api.metadata.FieldBindingRegistry index;
	public final dratalix.autorestphoenix.api.metadata.MetadataField keyColumn;
	public final Object[][] rows;
	public final Object[][] keyRows;
	/**
	 * positions[i] holds keyColumns[i].getIndex(), the source-row index of each key column.
	 */
	public final int[] positions;
	public final dratalix.autorestphoenix.api.metadata.MetadataField[] keyColumns;

	private ArrayList<DataEntry> entries;
	/**
	 * cursor is the next free slot in rows and keyRows; more than size add or append calls make
	 * the array store throw ArrayIndexOutOfBoundsException.
	 */
	private int cursor, rowIndex;

	public RowBatch(int kind, Table resultTable, dratalix.autorestphoenix.api.metadata.MetadataField[] columns, dratalix.autorestphoenix.api.metadata.FieldBindingRegistry index,
			dratalix.autorestphoenix.api.metadata.MetadataField keyColumn, int size) {
		this.kind = kind;
		this.resultTable = resultTable;
		this.columns = columns;
		this.index = index;
		this.keyColumn = keyColumn;
		this.rows = new Object[size][];
		this.keyRows = new Object[size][];

		keyColumns = resultTable.getKeyColumns();
		positions = new int[keyColumns.length];
		for (int i = 0; i < positions.length; i++)
			positions[i] = keyColumns[i].getIndex();
	}

	/**
	 * Cuts rows into ceil(size/slice) batches of at most slice rows each. For example, 10 rows
	 * with slice 4 give batches of 4, 4 and 2. Row arrays are shared, not copied, and keyRows and
	 * entries are not carried over; when one batch suffices it is this batch itself. slice must not be 0.
	 */
	public RowBatch[] split(int slice) {
		int size = rows.length;
		int count = size / slice;
		if (size % slice > 0) count++;
		// Zero rows give count 0 and so an empty array.
		RowBatch[] batches = new RowBatch[ count];
		if (count == 1) {
			batches[0] = this;
			return batches;
		}
		int rest = size;
		for (int i = 0, offset = 0; i < count; i++) {
			// For size 10 and slice 4, sz comes out as 4, 4, then 2, with offset 0, 4, then 8.
			int sz = rest > slice ? slice : rest;
			RowBatch batch = new RowBatch(kind, resultTable, columns, index, keyColumn, sz);
			// rowIndex records the slice number, for example 0, 1 and 2 for three slices.
			batch.setRowIndex(i);
			for (int n = 0; n < sz; n++) {
				batch.rows[n] = rows[offset + n];
			}
			batches[i] = batch;
			rest -= sz;
			offset += sz;
		}
		return batches;
	}

	public void  setRowIndex(int index) {
		rowIndex = index;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void addEntry(DataEntry entry) {
		if (entries == null)
			entries = new ArrayList<DataEntry>();
		entries.add(entry);
	}

	public int getEntryCount() {
		if (entries == null) return 0;
		return entries.size();
	}

	public DataEntry getEntry(int n) {
		return entries.get(n);
	}

	public void addRow(Object[] src) {
		int size = columns.length;
		Object[] target = new Object[size];
		// The row is projected: target slot i takes the source value at columns[i].getIndex(), so
		// src must be the full source row.
		for (int i = 0; i < size; i++)
			target[i] = src[columns[i].getIndex()];
		rows[cursor++] = target;
	}

	public void addRowWithKeys(Object[] chain, Object[] src) {
		Object[] target = new Object[columns.length];
		Object[] keys = new Object[keyColumns.length];
		// Key values are taken from chain at each key column's primary ordinal; the column loop
		// below then rewrites target from slot 0 onward.
		for (int i = 0; i < keyColumns.length; i++)
			keys[i] = target[i] = chain[keyColumns[i].getPrimaryOrdinal()];
		for (int i = 0; i < columns.length; i++)
			target[i] = src[columns[i].getIndex()];
		// keyRows and rows use the same cursor slot, so a row's keys sit at the same index as the
		// row.
		keyRows[cursor] = keys;
		rows[cursor++] = target;
	}

	public void appendRow(Object[] source) {
		// The array is stored as given, without copying or projection, so later changes to it show
		// in the batch.
		rows[cursor++] = source;
	}

	public void appendRowData(Object[] source) {
		rows[cursor++] = source;
	}
}
