package dratalix.autorestphoenix.api.zephyr;

import java.util.logging.Level;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.OffsetLimit;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.ResultReader;
import dratalix.autorestphoenix.api.StreamingResult;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.HttpRequestTask;
import dratalix.autorestphoenix.api.core.PagingMode;
import dratalix.autorestphoenix.api.core.ResultPager;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.type.DateTimeValue;
import dratalix.autorestphoenix.api.type.ValueConverter;

/**
 * Reads rows page by page. When a page runs out it fetches the next page. When the pages of one
 * parameter buffer run out it moves the owning PagedResult to its next buffer.
 */
public class PagedRowReader extends ResultReader {
    private static String revision = "$Revision: #5 $";

    /**
     * trace log builder, set when FINER logging is enabled
     */
    private AsyncLogBuilder trace = null;

    /**
     * Pages through the results
     */
    private final ResultPager pageCursor;

    /**
     * true when no more rows are available
     */
    private boolean exhausted;

    /**
     * last boolean value read
     */
    private boolean boolValue;

    /**
     * last long value read
     */
    private long longValue;

    /**
     * the result that owns this reader
     */
    protected final PagedResult parent;

    /**
     * Value descriptors for each column
     */
    protected ResultColumn[] columns;

    /**
     * Primary connection
     */
    protected final AbstractSession context;

    /**
     * current page of results
     */
    private StreamingResult pageSource;

    /**
     * raw values columns
     */
    protected String[] rawValues;

    /**
     * RowReader constructor
     * 
     * @param context    - the executing connection
     * @param statement  - the knowledge tree for the query being processed
     * @param parent     - the result that owns this reader
     */
    public PagedRowReader(AbstractSession context, Query statement, PagedResult parent) {
        super(statement, context, parent);
        this.context = context;
        this.parent = parent;
        super.streamable = true;
        OffsetLimit range = (OffsetLimit) statement.getOffsetLimit();
        // With no offset/limit the row limit is Integer.MAX_VALUE.
        super.limit = (range == null ? Integer.MAX_VALUE : range.getLimit());

        int count = statement.getFieldCount();
        this.columns = new ResultColumn[count];
        for (int c = 0; c < count; c++) {
            this.columns[c] = (ResultColumn) statement.getField(c).getRecord();
        }

        this.pageCursor = new ResultPager(context, this, statement, parent);
        this.pageSource = null;

        // trace is set only when FINER is loggable. Each later log call still checks its own
        // level.
        if (context.getLogBuilder().isLoggable(Level.FINER)) {
            this.trace = context.getLogBuilder();
        }
        if (this.trace != null && this.trace.isLoggable(Level.FINER) && !statement.isSimple()) {
            this.logResult();
        }
        // The first page is opened during construction, before any call to next.
        this.pageSource = (StreamingResult) this.openResult();

        // A page source with a max index above 1 closes the pager and turns off streaming, which
        // also makes canPage return false.
        if (this.pageSource != null && this.pageSource.getMaxIndex() > 1) {
            this.pageCursor.close();
            super.streamable = false;
        }

        // Starts at -1 so that the first increment in advanceRow lands on row 0.
        super.rowInPage = -1;
        super.rowsRead = 0;
        this.rawValues = null;

        // A null page closes the reader. An empty first page marks it exhausted but leaves it
        // open.
        if (this.pageSource == null) {
            this.exhausted = true;
            markClosed();
        } else {
            this.exhausted = this.pageSource.getReturnedCount() == 0;
        }
    }

    /**
     * @return true when streamable, the query has parameters and its paging mode
     *         is neither NONE nor TOKEN
     */
    @Override
    protected boolean canPage() {
        if (!super.streamable) {
            return false;
        }
        ResultDefinition target = (ResultDefinition) super.getOperation();
        if (target.getParams().length == 0) {
            return false;
        }
        PagingMode scroll = target.getPagingMode();
        if (scroll == PagingMode.NONE || scroll == PagingMode.TOKEN) {
            return false;
        }
        return true;
    }

    /**
     * provide value of column
     * 
     * @param column - column index, 0 based
     */
    @Override
    public Object readColumn(int column) throws PhoenixException {
        if (this.rawValues == null) {
            return null;
        }
        ResultColumn col = columns[column];
        int slot = this.parent.getColumnIndex(column);
        String s = slot == -1 ? null : this.rawValues[slot];
        if (Strings.isBlank(s)) {
            return null;
        }
        if (col.isRelativeToKey()) {
            // Keyed columns are decoded against the key column's value, which must decode to a
            // Long.
            ResultColumn dep = columns[this.parent.getLastIndex()];
            String key = this.rawValues[this.parent.getFirstIndex()];
            Long keyLong = (Long) dep.getValueType().decode(key, dep, this.context);
            return col.getValueType().decode(s, keyLong.longValue(), col, this.context);
        }

        // check if is supposed to return a boolean
        if (col.getDeleteFlag()) {
            Boolean val = (Boolean) col.getValueType().decode(s, col, this.context);
            // True only when decode returns the Boolean.TRUE instance. A null result gives false.
            this.boolValue = Boolean.TRUE == val;
            return val;

        } else if (col.getTimestamp()) {
            // Only Long and DateTimeValue results update longValue. Any other type leaves the 0
            // set by advanceRow.
            Object val = col.getValueType().decode(s, col, this.context);
            if (val instanceof Long) {
                this.longValue = ((Long) val).longValue();
            } else if (val instanceof DateTimeValue) {
                this.longValue = ValueConverter.toMillis((DateTimeValue) val);
            }
            return val;
        }

        return col.getValueType().decode(s, col, this.context);
    }

    /**
     * Request next record of data
     * 
     * @return true when next record is available
     */
    @Override
    protected boolean nextRow() throws PhoenixException {
        // next() counts rowsRead only for rows actually returned. After a buffer is exhausted, the
        // loop retries with the parent's next buffer until none is left.
        while (true) {
            if (advanceRow()) {
                return true;
            }
            if (this.parent.hasNext()) {
                super.rowInPage = -1;
                this.exhausted = false;
                // The pager restarts at offset 0 with the rows still allowed. For example, a limit
                // of 100 with 40 read gives reset(0, 60).
                this.pageCursor.reset(0, super.limit - super.rowsRead);
                // For example, a row width of 8 gives a fetch size of 268435455.
                this.setPageLimit(Integer.MAX_VALUE / this.getColumnCount());

                this.pageSource = (StreamingResult) this.openResult();
                continue;
            }
            return false;
        }
    }

    /**
     * prepare next page for reading
     * 
     * @return the task for the next page
     */
    @Override
    protected HttpRequestTask nextRequest() throws PhoenixException {
        return this.pageCursor.nextPage(this.hasPendingPage());
    }

    /**
     * @return flag indicating if should continue or get next page in the server
     */
    private final boolean advanceRow() throws PhoenixException {
        // Cleared for every row, so a row without a boolean or long column does not report the
        // previous row's value.
        this.boolValue = false;
        this.longValue = 0L;

        if (this.exhausted || super.rowsRead >= super.limit) {
            return false;
        }

        super.rowInPage++;

        if (super.rowInPage >= this.pageSource.getReturnedCount()) {
            // A page that returned fewer rows than its limit was the last one, so no further
            // request is made. For example, 37 rows against a limit of 50 ends the reader.
            if (this.pageSource.getIteratedCount() < this.pageSource.getLimit()) {
                this.exhausted = true;
                this.rawValues = null;
                return false;
            }

            if (this.trace != null && this.trace.isLoggable(Level.FINE)) {
                this.logNextPage();
            }
            this.pageSource = (StreamingResult) this.openResult();

            // A missing or empty next page ends the reader.
            if (this.pageSource == null || this.pageSource.getIteratedCount() == 0) {
                this.exhausted = true;
                this.rawValues = null;
                return false;
            }
            super.rowInPage = 0;
            // The first row of a newly fetched page returns here without a READ log entry.
            this.rawValues = this.pageSource.getRow(super.rowInPage);
            return true;
        }
        this.rawValues = this.pageSource.getRow(super.rowInPage);
        if (this.trace != null && this.trace.isLoggable(Level.FINEST)) {
            this.logRead();
        }
        return true;
    }

    @Override
    protected boolean supportsRandomAccess() {
        return false;
    }

    @Override
    protected boolean supportsFetch() {
        return false;
    }

    public boolean getBooleanValue() throws PhoenixException {
        return this.boolValue;
    }

    public long getLongValue() throws PhoenixException {
        return this.longValue;
    }

    /**
     * @return number of columns in the result set 
     */
    @Override
    public int getColumnCount() {
        return columns.length;
    }

    public ColumnDefinition getColumn(int ndx) {
        return columns[ndx];
    }

    /**
     * Log the column layout of the result
     */
    private final void logResult() {
        this.trace.appendText("RESULT(");
        this.trace.appendText(this.getQueryCursor().getLabel()).appendChar(':');

        for (int c = 0; c < this.columns.length; c++) {
            this.trace.appendChar('|').appendLong(c).appendChar('=').appendText(this.columns[c].getName())
                    .appendChar('(').appendText(this.columns[c].getTypeName()).appendChar(')');
        }
        this.trace.appendChar(')').logMessage(Level.FINER, "reader");
    }

    /**
     * Log the values of the current row
     */
    private final void logRead() {
        this.trace.appendText("READ(");
        this.trace.appendText(this.getQueryCursor().getLabel()).appendChar(':');
        this.trace.appendLong(super.rowsRead);

        for (int c = 0; c < this.columns.length; c++) {
            this.trace.appendChar('|').appendLong(c).appendChar('=');
            if (this.rawValues == null) {
                this.trace.appendText("<NULL>");
            } else {
                int slot = this.parent.getColumnIndex(c);
                String s = slot == -1 ? null : this.rawValues[slot];
                if (s == null) {
                    this.trace.appendText("null");
                } else {
                    this.trace.appendText(s);
                }
            }
        }
        this.trace.appendChar(')').logMessage(Level.FINER, "reader");
    }

    /**
     * Log the offset reached in ResultReader pageCursor
     */
    private final void logNextPage() {
        this.trace.reset();
        this.trace.appendText("PAGENEXT(");
        this.trace.appendText(this.getQueryCursor().getLabel()).appendText(":");
        this.trace.appendLong(this.pageCursor.getOffset());
        this.trace.appendText(")").logMessage(Level.FINER, "reader");
    }

}
