package dratalix.autorestphoenix.api.io;

import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.PhoenixException;

/**
 * Rows of a query as a session returns them to the SQL engine: next() moves to the next row and
 * readColumn reads a value of the current row. After a readColumn, getBooleanValue and
 * getLongValue give the value read as a boolean or long for boolean and long columns.
 */
public interface Cursor {

	boolean next() throws PhoenixException;

	/**
	 * The value of the query column at a zero-based index in the current row, or null.
	 */
	Object readColumn(int column) throws PhoenixException;

	int getColumnCount();

	ColumnDefinition getColumn(int column);

	boolean getBooleanValue() throws PhoenixException;

	long getLongValue() throws PhoenixException;

	void markClosed() throws PhoenixException;
}
