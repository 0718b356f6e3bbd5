/*
 * Runs a query request once, as a task, through the active session's processRequest. The outcome
 * is then held either as buffered string rows set by setRows or as a caching input stream set by
 * setStream. Paging values come from the constructor and the abstract size and offset methods, and
 * setRows can push a new limit to the pager. A three-state streamingMode guards the row and stream
 * accessors against use in the wrong mode.
 */
package dratalix.autorestphoenix.api;

import java.util.ArrayList;
import java.util.Map;

import dratalix.autorestphoenix.api.core.CachingInputStream;
import dratalix.autorestphoenix.api.core.HttpRequestTask;
import dratalix.autorestphoenix.api.core.ResultPager;

/**
* Query result holding either buffered rows or a stream.
*/
public abstract class StreamingResult extends HttpRequestTask implements Tagged, Reportable
{
	private final boolean streamingOnly;
	protected final int fetchSize;
	/**
	 * Null until a mode is chosen; while it is null, every accessor is allowed.
	 */
	private Boolean streamingMode = null;
	private final QueryCursor cursor;
	private int iteratedCount;
	private Map<String,Object> attributes = null;
	protected final ResultPager pager;
	protected ArrayList<String[]> rows = null;
	protected CachingInputStream stream = null;
	public static final int RETURN_ALL = -3;
	public static final int RETURN_NONE = -2;
	public static final int RETURN_DEFAULT = -1;
	private int maxIndex = 0;

	protected StreamingResult(
			AbstractSession session, ResultReader properties, QueryCursor cursor, ResultPager pager,
			boolean disabled, int limit) {
		super(session, properties);
		this.cursor = cursor;
		this.pager = pager;
		this.streamingOnly = disabled;
		this.fetchSize = limit;
	}

	@Override
	public abstract int getSize();

	@Override
	public abstract int getOffset();

	public abstract int getVisibleSize();

	public abstract int getSkipStart();
	
	@Override
	public final boolean isDistinct() {
		return this.streamingOnly;
	}

	@Override
	public final int getLimit() {
		return this.fetchSize;
	}

	public void close() {
	}

	@Override
	public void run() {
		// The unlocked check skips taking the lock once done is set; execute checks again under
		// the lock, so concurrent runs fetch only once.
		if (!super.done) this.execute();
	}

	@Override
	protected synchronized void execute() {
		if (super.done) return;
		try {
			if (!super.properties.isClosed()) this.fetchStream();
		} catch (Exception exc) {
			// Failures are kept in error instead of being thrown, and done is set either way, so
			// run and execute never retry a failed result.
			super.error = exc;
		}
		super.done = true;
	}

	protected void fetchStream() throws Exception {
		super.executor.getActiveSession().processRequest(super.executor,this);
	}
	
	public QueryCursor getCursor() {
		return this.cursor;
	}
	
	public void setStream(CachingInputStream value) {
		this.stream = value;
	}

	public void setRows(ArrayList<String[]> values) {
		this.streamingMode = false;
		// Without an explicit count, the iterated count equals the number of rows delivered, or 0
		// for null.
		this.iteratedCount = values == null ? 0 : values.size();
		this.rows = values;
		this.stream = null;
	}

	public void setRows(ArrayList<String[]> values, int fetchSize, int iterated) {
		this.streamingMode = false;
		this.iteratedCount = iterated;
		this.rows = values;
		this.stream = null;
		// A fetch size of -1 clears the pager limit to 0, and any non-negative size is applied;
		// other negatives such as RETURN_NONE or RETURN_ALL leave the pager unchanged.
		if (fetchSize == -1) this.pager.setLimit(0);
		else if (fetchSize >= 0) this.pager.setLimit(fetchSize);
	}

	public final int getReturnedCount() {
		if (this.streamingMode != null && this.streamingMode)
			throw new RuntimeException("Cannot use returned() when using streaming mode");
		return this.rows == null ? 0 : rows.size();
	}

	public final int getIteratedCount() {
		if (this.streamingMode != null && this.streamingMode)
			throw new RuntimeException("Cannot use iterated() when using streaming mode");
		return this.iteratedCount;
	}

	public final String[] getRow(int index) {
		if (this.streamingMode != null && this.streamingMode)
			throw new RuntimeException("Cannot use get(int) when using streaming mode");
		return this.rows.get(index);
	}

	public final CachingInputStream getStream() {
		if (this.streamingMode != null && !this.streamingMode)
			throw new RuntimeException("Cannot use stream() when not in streaming mode");
		return this.stream;
	}
	
	public void setAttributes(Map<String, Object> value) {
		this.attributes = value;
	}

	public Map<String,Object> getAttributes() {
		return this.attributes;
	}

	public void updateMaxIndex(int value) {
		// Keeps a running maximum that starts at 0; values at or below the current maximum,
		// including negatives, are ignored.
		if (value > this.maxIndex) this.maxIndex = value;
	}

	public int getMaxIndex()
	{
		return this.maxIndex;
	}
}
