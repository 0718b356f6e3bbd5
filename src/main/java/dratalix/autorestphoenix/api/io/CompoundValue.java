package dratalix.autorestphoenix.api.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import dratalix.autorestphoenix.api.Connection;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.sql.ConnectionContext;
import dratalix.autorestphoenix.sql.lib.ErrorList;

/**
 * Methods to deal with multiple database context user connections.
 */
public class CompoundValue implements Connection {
	static String revision = "$Revision: #4 $";

	/**
	 * The list keeps insertion order for get(i) and for delegation to child 0. If a key is added
	 * twice, the map keeps only the later child, but both stay in the list.
	 */
	private final ArrayList<AbstractDriverConnection> children = new ArrayList<AbstractDriverConnection>();
	private final HashMap<String, AbstractDriverConnection> childrenByName = new HashMap<String, AbstractDriverConnection>();
	private RowLimiter limiter = new RowLimiter();
	private ConnectionContext connection;
	private final Logger logger;
	ErrorList pending;

	/**
	 * Constructs an instance of CompoundValue.
	 */
	public CompoundValue(String key) {
		logger = Logger.getLogger("datadirect.cloud.adapter." + key);
	}

	public void addChild(AbstractDriverConnection element, String key) {
		children.add(element);
		childrenByName.put(key, element);
	}

	/**
	 * Look up database context connection entry by database name.
	 */
	public AbstractDriverConnection getChildByKey(String name) {
		return childrenByName.get(name);
	}

	/**
	 * Linear search of the connection entries by item name.
	 */
	public AbstractDriverConnection findChildByName(String name) {
		int size = children.size();
		AbstractDriverConnection element = null;
		for (int i = 0; i < size; i++) {
			element = children.get(i);
			// The first match in insertion order wins. This compares item names, not the keys
			// given to addChild.
			if (element.item.getName().equals(name))
				return element;
		}
		return null;
	}

	/**
	 * Returns database context connection entry for the database of
	 * a given table.
	 */
	public AbstractDriverConnection getChildByColumn(Table item) {
		// The table's database name must equal the key used in addChild. Otherwise the result is
		// null.
		String key = item.getDatabase().getName();
		return childrenByName.get(key);
	}

	public int getChildCount() {
		return children.size();
	}

	/**
	 * Returns the logger created in the constructor.
	 */
	public Logger getItems() {
		return logger;
	}

	public AbstractDriverConnection get(int i) {
		return children.get(i);
	}

	/**
	 * JDBC physical connection reference setter to also propagate pending
	 * warnings to it.
	 */
	public void setConnection(ConnectionContext value) {
		// The field is assigned before the drain so that report() records each drained warning on
		// the connection instead of queueing it again.
		connection = value;
		// Passing null leaves pending untouched, and later warnings queue locally again.
		if (value != null) {
			dratalix.autorestphoenix.sql.SqlException[] ones = drainPending();
			for (dratalix.autorestphoenix.sql.SqlException one : ones) {
				report(one);
			}
		}
	}

	/**
	 * JDBC physical connection reference getter.
	 */
	public ConnectionContext getConnection() {
		return connection;
	}

	/**
	 * Installs a new limiter with the given limit and fetch size.
	 *
	 * @return old limiter to be stored for later restore
	 */
	public Object replaceLimiter(int limit, int size) {
		// The new limiter starts at count 0, and a limit of 0 means no limit. The previous limiter
		// is returned so that restoreLimiter can put it back.
		RowLimiter limiter = this.limiter;
		this.limiter = new RowLimiter();
		this.limiter.setLimit(limit);
		this.limiter.setFetchSize(size);
		return limiter;
	}

	/**
	 * Restores a limiter saved earlier by <code>replaceLimiter</code>.
	 *
	 * @param old limiter saved earlier
	 */
	public void restoreLimiter(Object old) {
		// Accepts only a RowLimiter, as returned by replaceLimiter. Any other object throws
		// ClassCastException.
		limiter = (RowLimiter) old;
	}

	/**
	 * Pass row count limit to the current limiter.
	 */
	public void setLimit(int value) {
		limiter.setLimit(value);
	}

	/**
	 * Set fetch size (number of rows) on the current limiter.
	 */
	public void setFetchSize(int count) {
		limiter.setFetchSize(count);
	}
	/**
	 * Set absolute position.
	 */
	public void setCount(int count) {
		limiter.setCount(count);
	}

	/**
	 * Get current absolute position - number of rows fetched.
	 */
	public int size() {
		return limiter.getCount();
	}

	/**
	 * Get shared row limiter.
	 */
	public RowLimiter getLimiter() {
		return limiter;
	}

	/**
	 * Delegates to the first child connection.
	 */
	public int getIntValue(int resultType) throws dratalix.autorestphoenix.sql.SqlException {
		// Needs at least one child connection.
		return get(0).getIntValue(resultType);
	}

	/**
	 * Add error to the local warning list, dropping duplicates and
	 * keeping the list from growing without bound.
	 */
	public void addPending(PhoenixException error) {
		// Caps the list at 10 entries. Once it holds 10 or more, the oldest is dropped before the
		// new one is added.
		if (pending == null)
			pending = new ErrorList();
		else if (pending.size() > 9) pending.removeOldest();
		// A duplicate, as ErrorList.indexOf defines it, is removed, so the repeated warning moves
		// to the newest position.
		int n = pending.indexOf(error);
		if (n >= 0)
			pending.remove(n);
		pending.add(error);
	}

	/**
	 * Drain pending warnings from the local list.
	 */
	public dratalix.autorestphoenix.sql.SqlException[] drainPending() {
		// Returns the shared EMPTY array when nothing was ever queued.
		if (pending == null)
			return dratalix.autorestphoenix.sql.SqlException.EMPTY;
		dratalix.autorestphoenix.sql.SqlException[] warnings = new dratalix.autorestphoenix.sql.SqlException[pending.size()];
		pending.toArray(warnings);
		// Clearing the list means each warning is handed out only once.
		pending.clear();
		return warnings;
	}

	/**
	 * Add warning to the connection, use local list if it is not ready yet.
	 *
	 * @param error to propagate
	 */
	public void report(PhoenixException error) {
		// Until a connection is set, warnings collect locally. setConnection then flushes them to
		// the connection.
		if (connection != null)
			connection.record(error);
		else
			addPending(error);
	}
}
