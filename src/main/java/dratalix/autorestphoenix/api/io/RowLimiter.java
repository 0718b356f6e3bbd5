package dratalix.autorestphoenix.api.io;

import dratalix.autorestphoenix.sql.SqlException;

/**
 * Maintains cursor position and a limit on the number of rows
 * retrieved.
 */
public class RowLimiter {
	static String revision = "$Revision: #3 $";

	/**
	 * Static, so it is shared by all limiters. It counts every accepted row across instances and
	 * is never reset.
	 */
	private static int totalCount;
	int limit = Integer.MAX_VALUE;
	int count, fetchSize = 2;

	/**
	 * Set the row limit (0 means no limit) and reset the count.
	 */
	public void setLimit(int value) {
		// 0 maps to Integer.MAX_VALUE, meaning no limit. A negative limit is kept as it is, so
		// every increment then fails.
		if (value == 0)
			value = Integer.MAX_VALUE;
		limit = value;
		count = 0;
	}

	/**
	 * Register a new entry. Throws exception if current position has
	 * exceeded the established limit.
	 */
	public void increment() throws SqlException {
		count++;
		// The count goes up before the check, so the rejected row is still counted. For example,
		// with limit 5 the sixth call throws and leaves count at 6.
		if (count > limit)
			throw dratalix.autorestphoenix.api.PhoenixErrors.createError(9088);
		totalCount++;
	}

	/**
	 * Reserve n records ahead. Throws exception if that would exceed
	 * the established limit.
	 */
	public void reserve(int n) throws SqlException {
		// Only checks. Nothing is reserved and count does not change.
		if (count + n > limit)
			throw dratalix.autorestphoenix.api.PhoenixErrors.createError(9088);
	}

	public void setFetchSize(int count) {
		fetchSize = count;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int value) {
		count = value;
	}
}
