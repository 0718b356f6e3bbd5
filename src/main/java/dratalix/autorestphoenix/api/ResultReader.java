package dratalix.autorestphoenix.api;

import java.util.Map;
import java.util.logging.Logger;

import dratalix.autorestphoenix.api.core.HttpRequestTask;
import dratalix.autorestphoenix.api.data.CompositeValue;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.ObjectValue;
import dratalix.autorestphoenix.api.data.RowValue;
import dratalix.autorestphoenix.api.data.ValueFactory;
import dratalix.autorestphoenix.api.io.Cursor;
import dratalix.autorestphoenix.api.io.ReaderSource;
import dratalix.autorestphoenix.api.metadata.FieldMapping;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.metadata.MetadataItem;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.type.DataType;

/**
 * The cursor a session opens for a query: subclasses read rows page by page (nextRow) from the
 * page results that nextRequest hands out, and each row read is made current by createRow. The
 * engine moves with next() and reads column values of the current row with getValue.
 */
public abstract class ResultReader implements Cursor {

	protected final Query query;
	protected final AbstractSession session;
	/**
	 * The request planner of the query; null for a reader that plans no requests.
	 */
	protected final QueryCursor pager;
	protected final Tracer logger;
	protected ResultReader[] children = new ResultReader[0];
	/**
	 * A nested reader reads the child rows of its parent's current row and never pages.
	 */
	protected boolean nested;
	/**
	 * A streamable reader may page: a nested reader never does.
	 */
	protected boolean streamable;
	protected boolean chunked;
	/**
	 * JSON names of the page-size and total-rows elements looked for in a page, or null.
	 */
	protected String prefix;
	protected String suffix;
	protected int pageSize;
	/**
	 * Index of the current row in its page; -1 before the first.
	 */
	protected int rowInPage = -1;
	/**
	 * The most rows wanted (the query limit) and the rows read so far.
	 */
	protected int limit;
	protected int rowsRead;
	/**
	 * Number of readers attached so far.
	 */
	protected int openCount;
	private int pageLimit = Integer.MAX_VALUE;
	private int pagesOpened;
	private RowValue currentRow;
	/**
	 * For a table cut from a list (a child table), the list of the current row along the table's
	 * key path and the number (from 0) of the element that is the current table row.
	 */
	private CompositeValue list;
	private int element;
	private Object lastValue;
	protected boolean closed;

	protected ResultReader(Query query, AbstractSession session, QueryCursor pager) {
		this.query = query;
		this.session = session;
		this.pager = pager;
		this.logger = new Tracer(Logger.getLogger(getClass().getName()));
		OffsetLimit range = query.getOffsetLimit();
		this.limit = range == null ? Integer.MAX_VALUE : range.getLimit();
		{
			DefinitionFactory op = getOperation();
			int max = op == null || op.getSession() == null ? 0 : op.getSession().getMaximumPageSize();
			Integer size = session.getProperties().getInteger("wsfetchsize");
			this.pageSize = max > 0 ? max : size != null && size > 0 ? size : 2000;
		}
	}

	protected ResultReader(Query query, AbstractSession session) {
		this(query, session, null);
	}

	public Query getQuery() {
		return this.query;
	}

	public QueryCursor getQueryCursor() {
		return this.pager;
	}

	/**
	 * The table node of the query, or null when the query has no table.
	 */
	public DefinitionFactory getOperation() {
		return this.query.getRootNode() == null ? null : (DefinitionFactory) this.query.getRootNode().getDefinition();
	}

	/**
	 * Rows asked for per request.
	 */
	public int getFetchSize() {
		return this.pageSize;
	}

	protected void setFetchSize(int rows) {
		this.pageSize = rows;
	}

	/**
	 * Values per row: the query's column count.
	 */
	protected int getRowWidth() {
		return this.query.getFieldCount();
	}

	public boolean isClosed() {
		return this.closed;
	}

	/**
	 * Caps the number of pages openResult still opens.
	 */
	protected void setPageLimit(int pages) {
		this.pageLimit = pages;
		this.pagesOpened = 0;
	}

	/**
	 * True until the first page is opened; a query without paging fetches only that page.
	 */
	protected boolean hasPendingPage() {
		return this.pagesOpened == 0;
	}

	/**
	 * Runs the next page request and returns it, or null when there is none or the page limit
	 * is reached. A failed request throws its error.
	 */
	protected HttpRequestTask openResult() throws PhoenixException {
		if (this.closed || this.pagesOpened >= this.pageLimit) return null;
		HttpRequestTask task = nextRequest();
		if (task == null) return null;
		this.pagesOpened++;
		task.run();
		Exception error = task.getError();
		if (error instanceof PhoenixException) throw (PhoenixException) error;
		if (error instanceof java.io.IOException) throw PhoenixErrors.ioError((java.io.IOException) error);
		if (error != null) throw PhoenixErrors.wrapError(error, PhoenixErrors.GENERIC_ERROR, 0, new Object[] { null });
		return task;
	}

	/**
	 * Fits the row limit after the pager was moved to offset: when end is not negative, no row
	 * at or past end is wanted, so at most end - offset more rows are read.
	 */
	protected void repositionAt(int offset, int end) {
		if (end >= 0) this.limit = Math.min(this.limit, this.rowsRead + Math.max(0, end - offset));
	}

	/**
	 * Starts a new row and makes it the current row.
	 */
	protected RowValue createRow() {
		this.currentRow = new RowValue();
		return this.currentRow;
	}

	public RowValue getRow() {
		return this.currentRow;
	}

	public void attach(ReaderSource source) {
		this.openCount++;
	}

	protected abstract boolean canPage();

	protected abstract HttpRequestTask nextRequest() throws PhoenixException;

	protected abstract boolean supportsRandomAccess();

	protected abstract boolean supportsFetch();

	/**
	 * Reads the next row; false at the end of the rows. A subclass overrides this or next(),
	 * each of which by default calls the other.
	 */
	protected boolean nextRow() throws PhoenixException {
		return next();
	}

	/**
	 * For a table cut from a list, each element of the list in a row read is a row, and a row read
	 * without elements gives none.
	 */
	@Override
	public boolean next() throws PhoenixException {
		if (this.closed) return false;
		FieldMapping path = this.query.getRootNode() == null ? null : this.query.getRootNode().getKey();
		while (this.list == null || ++this.element >= this.list.size()) {
			this.list = null;
			this.currentRow = null;
			if (!nextRow()) return false;
			DataRow value = this.currentRow;
			for (int i = 0; path != null && value != null && i < path.getDepth(); i++)
				value = value instanceof ObjectValue ? ((ObjectValue) value).findByName(path.getStep(i)) : null;
			if (path == null || value != null && !(value instanceof CompositeValue)) break;
			this.list = (CompositeValue) value;
			this.element = -1;
		}
		this.rowsRead++;
		return true;
	}

	@Override
	public int getColumnCount() {
		return this.query.getFieldCount();
	}

	@Override
	public ColumnDefinition getColumn(int column) {
		return (ColumnDefinition) this.query.getField(column).getRecord();
	}

	/**
	 * The value of the query column in the current row, found along the JSON names of its
	 * mapping (members of nested objects; in the list a child table is cut from, the generated
	 * bracketed name is the current element and the position column takes its number) and
	 * converted by the column. A column the row lacks
	 * takes the single value the request was made with (the pager's bound values, e.g. a path
	 * parameter), else null.
	 */
	@Override
	public Object readColumn(int column) throws PhoenixException {
		MetadataField field = this.query.getField(column);
		FieldMapping mapping = field.getMapping();
		DataRow value = this.currentRow;
		for (int i = 0; value != null && i < mapping.getDepth(); i++)
			if (value instanceof ObjectValue)
				value = ((ObjectValue) value).findByName(mapping.getStep(i));
			else if (value != this.list)
				value = null;
			else if (field.getRecord().isPositional())
				value = ValueFactory.INSTANCE.forceValue(mapping.getStep(i), DataType.Position, this.element);
			else
				value = MetadataItem.isBracketed(mapping.getStep(i)) ? this.list.get(this.element) : null;
		if (value != null) {
			this.lastValue = field.readValue(this.session, value);
		} else {
			Map<MetadataField, Object> bound = this.pager == null ? null : this.pager.getValues();
			Object v = bound == null ? null : bound.get(field);
			this.lastValue = v == null || v.getClass().isArray() ? null : v;
		}
		return this.lastValue;
	}

	/**
	 * True when the value last read is Boolean.TRUE.
	 */
	@Override
	public boolean getBooleanValue() throws PhoenixException {
		return Boolean.TRUE.equals(this.lastValue);
	}

	/**
	 * The value last read as a long; 0 when it is null or not a number.
	 */
	@Override
	public long getLongValue() throws PhoenixException {
		return this.lastValue instanceof Number ? ((Number) this.lastValue).longValue() : 0L;
	}

	@Override
	public void markClosed() throws PhoenixException {
		this.closed = true;
		for (ResultReader child : this.children)
			if (child != null) child.markClosed();
	}
}
