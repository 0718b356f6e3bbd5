package dratalix.autorestphoenix.api.io;

/**
 * Rows of a query as a session returns them to the SQL engine: next() moves to the next row, and
 * getValue reads the value of a query column in the current row.
 */
public interface Cursor {

	boolean next();

	int getColumnCount();

	/**
	 * The value of the query column at a zero-based index in the current row, as its Java type.
	 */
	Object getValue(int column);

	void close();
}
