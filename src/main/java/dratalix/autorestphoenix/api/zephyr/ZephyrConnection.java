/*
 * Connects the driver framework to a Zephyr session. The request hooks pass through to the handler
 * that openSession takes from the current session, and skip it or use the base class when there is
 * no session. Row counts and filter checks go to that handler directly. executeBatch drives
 * writes: it reuses one ResultDefinitionHolder for every row and hands it to the session's insert,
 * update or delete. Connection properties and driver defaults shape the fetch size, the query
 * options and the list of tables dropped from the schema. Each session call casts the inherited
 * session to ZephyrSession.
 */
package dratalix.autorestphoenix.api.zephyr;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnResolver;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.OffsetLimit;
import dratalix.autorestphoenix.api.SchemaBuilder;
import dratalix.autorestphoenix.api.core.ResultPage;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.StatusRule;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.io.CompoundValue;
import dratalix.autorestphoenix.api.io.DataEntry;
import dratalix.autorestphoenix.api.io.Cursor;
import dratalix.autorestphoenix.api.io.RowBatch;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.query.QueryOptions;
import dratalix.autorestutil.TextUtil;

/**
 * Connection to a Zephyr service.
 */
public class ZephyrConnection extends AbstractSession {
	
    private static String revision = "$Revision: #6 $";
	
    static final byte[]                     utf8Bytes                    = TextUtil.UTF8_BYTES;
    /**
     * Checked only by onRowChanged; while it is null, each call there fills the schema again.
     */
    private Map<String, ResultDefinition> tables;
	
	public ZephyrConnection(JdbcDialect dialect, CompoundValue url, ConnectionProperties properties, ConnectionProperties systemProperties, MetaDatabase db) {
		super(dialect, url, properties, systemProperties, db);
	}

    @Override
	public ZephyrSession getActiveSession() {
    	// Casts the inherited session field, so it returns null before a session is set and throws
    	// ClassCastException if the session is not a ZephyrSession.
    	return (ZephyrSession)session;
    }

	@Override
    public PhoenixErrors createErrors() {
        // Builds a new factory on each call from the dialect's URL and this connection's log
        // builder.
        return new ZephyrErrorFactory(((AbstractDriverConnection) this).dialect.getUrl(), getLogBuilder());
    }

    @Override
    public ZephyrErrorFactory getErrors() {
        // Narrows the base class's error object, which must have come from createErrors for the
        // cast to hold.
        return (ZephyrErrorFactory)(ZephyrErrorFactory)super.getErrors();
    }

    @Override
    public Cursor openCursor(Query query, long rowCount, boolean primary) throws PhoenixException {
    	if (session == null)
            throw ((AbstractDriverConnection) this).getErrors().createError(9506);
    	PagedResult q = new PagedResult(query, this, getErrors());
        return openSession().createResultSet(this, query, q);
    }
    
    @Override
    public ColumnResolver getExecutionContext(){
    	// Hands out a fresh ParamResolver on every call, so executions share no resolver state.
    	return new ParamResolver();
    }

	@Override
	public boolean isSupported(Query query) throws PhoenixException {
		// Accepts every query; nothing is checked here.
		return true;
	}


	@Override
		public String buildSql(Query query) throws PhoenixException {
	    	PagedResult q = new PagedResult(query, this, getErrors());
			return q.buildRecord(null, new ResultPage(this, null, q, null, 0, getDefaultFetchSize(), 0, 0, true)).toString();
		}


    @Override
    public final void beforeRequest(HttpRequestBase httpRequest, OperationKind operation) throws PhoenixException {
    	if(openSession() != null)
    		openSession().beforeRequest(httpRequest, operation);
    }

    @Override
    public final void afterResponse(CloseableHttpResponse httpResponse, OperationKind operation) {
    	if(openSession() != null)
    		openSession().afterResponse(httpResponse, operation);
    }

    @Override
    public PhoenixException buildStatusError(OperationKind operation, StatusRule statusCode, ApiResponse jsonResponse, HttpRequestBase httpRequest, String jsonText, boolean fromJson) {
    	if(openSession() != null)
    		return openSession().createRequestError(operation, statusCode, jsonResponse, httpRequest, jsonText, fromJson);
    	else
    		return super.buildStatusError(operation, statusCode, jsonResponse, httpRequest, jsonText, fromJson);
    }

	@Override
	public void handleFailure(String message, Exception rootCause, long serverTraceId) throws PhoenixException {
		if(openSession() != null)
			openSession().onError(message, rootCause, serverTraceId);
		super.handleFailure(message, rootCause, serverTraceId);
	}

	@Override
	public int executeBatch(RowBatch batch) throws PhoenixException {
		final int total = batch.rows.length;
		int count = 0;
		ResultDefinition table =(ResultDefinition) batch.resultTable.getDefinition();
		// One holder is reused for every row and only values is swapped. The first key column's
		// place among the batch's columns is the key index for the whole batch.
		ResultDefinitionHolder operation = new ResultDefinitionHolder(table, batch.columns, keyIndex(batch), null);

		for(int i = 0; i < total; i++) {
			try {
				// Only values changes between rows, so each session call sees the current row.
				// insert writes the key back into this array, which is the batch's own row.
				operation.values = batch.rows[i];	
				// kind 1 is insert, 2 is delete and 3 is update. Any other value raises
				// error 9073, which is caught and recorded per row like any other failure.
				if (batch.kind == 2) {
					deleteRow(operation);
				} else if (batch.kind == 1) {
					// refreshRow runs only when the session reports that columns were modified.
					if(insertRow(operation)) refreshRow(operation);
				} else if (batch.kind == 3) {
					if(updateRow(operation)) refreshRow(operation);
				} else {
					throw ((AbstractDriverConnection) this).getErrors().createError(9073);
				}
				count++;
			} catch(PhoenixException e) {
				// The entry carries the batch number, the row index, the code, message and SQL state.
				batch.addEntry(new DataEntry(new Object[] { batch.getRowIndex(), i, e.getErrorCode(), e.getMessage(), e.getSqlState() }));
			}
		}
		return count;
	}

	/**
	 * The batch holds the key's source index; its rows are in the order of the batch's columns.
	 */
	private static int keyIndex(RowBatch batch) {
		for (int i = 0; i < batch.columns.length; i++)
			if (batch.columns[i].getIndex() == batch.positions[0])
				return i;
		return -1;
	}
	
	/**
	 * Has an empty body, so calling it after a modified insert or update changes nothing.
	 */
	private final void refreshRow(ResultDefinitionHolder operation) throws PhoenixException {
	}

	private final void deleteRow(ResultDefinitionHolder operation) throws PhoenixException {
        ((ZephyrSession)session).delete(this, operation);
	}
	
	/**
	 * 
	 * @param operation
	 * @return true if any columns were modified
	 * @throws PhoenixException
	 */
	private final boolean insertRow(ResultDefinitionHolder operation) throws PhoenixException {
		// The session's result must be an UpdateResult, and its modified flag decides whether
		// refreshRow runs.
		UpdateResult result = (UpdateResult) ((ZephyrSession)session).insert(this, operation);
		return result.modified;
	}
	
	/**
	 * 
	 * @param operation
	 * @return true if any columns were modified
	 * @throws PhoenixException
	 */
	private final boolean updateRow(ResultDefinitionHolder operation) throws PhoenixException {
		UpdateResult result = (UpdateResult) ((ZephyrSession)session).update(this, operation);
		return result.modified;		
	}
	

	@Override
	public String getDialectName() {
        // Reports the dialect's URL as the name.
        return getDialect().getUrl();
	}

    public AbstractZephyrHandler openSession() {
        // Null when no session is set. Otherwise it is the session's handler, which is itself null
        // if the session could not construct it.
        return session == null ? null : ((ZephyrSession)session).getHandler();
    }
	
	public InputStream openInputStream(long length, String encoding)
			throws PhoenixException {
		// Gives no stream, whatever length or encoding is asked for.
		return null;
	}

	public ResultCache reauthenticate() throws PhoenixException {
		// Asks the session for the handler's result cache; no new login is made here.
		ZephyrSession zSession = (ZephyrSession)session;
		return zSession.getBuildStatus(this);
	}

	public void onRowChanged(SchemaBuilder builder) throws PhoenixException {
		// tables is not assigned in this class, so each call passes the builder on to the
		// session's populateSchema.
		if(tables == null) {
			ZephyrSession zSession = (ZephyrSession)session;
			zSession.populateSchema(this, builder);
		}
	}
	
	public Map<String, String> getQueryOptions() {
		// Starts from the driver's default values and lays the defaultqueryoptions map from the
		// properties over them, so a key found in both takes the property value.
		Map<String, String> queryOptions = ((ZephyrDriver)((AbstractDriverConnection) this).dialect).getDefaultValues();

		if (getProperties().getMap("defaultqueryoptions") != null) {
			queryOptions.putAll(getProperties().getMap("defaultqueryoptions"));
		}
	
		return queryOptions;
	}

    public int getDefaultFetchSize() {
        // Passes forValues as false, so no range check is made, and a wsfetchsize outside 0..limit
        // is returned as it is.
        return computeFetchSize(false);
    }
    
    private final int computeFetchSize(boolean forValues) throws PhoenixException {
        
        // A driver limit below 1 is replaced by 2000.
        int maxRecords = ((ZephyrDriver)((AbstractDriverConnection) this).dialect).getDefaultContextLimit();
        if(maxRecords < 1)
            maxRecords = 2000;
        
        int fetchSize = getProperties().getInteger("wsfetchsize");
    
        if(forValues) {
            // Only when forValues is true must wsfetchsize lie in 0..maxRecords; outside that
            // range a range error is thrown.
            if(fetchSize < 0 || fetchSize > maxRecords)
                throw ((AbstractDriverConnection) this).getErrors().rangeError(fetchSize, "wsfetchsize 0.." + maxRecords);
        }
        
        // Zero means use the limit. Example: limit 0 and wsfetchsize 0 give 2000, while limit 500
        // and wsfetchsize 100 give 100.
        if(fetchSize == 0)
            fetchSize = maxRecords;
        
        return fetchSize;
    }
	
	private final String buildSubtractTables() {
		// An empty or blank subtracttables counts as none.
		String subtractTables = ((AbstractDriverConnection) this).getProperties().getString("subtracttables");
		if(subtractTables != null && subtractTables.trim().length() == 0)
			subtractTables = null;

		String systemSubtractTables = ((ZephyrDriver)((AbstractDriverConnection) this).dialect).getInternalFields();

		// Unless showinternaltables is true, the internal tables are subtracted too.
		if(!((AbstractDriverConnection) this).getProperties().getBoolean("showinternaltables") && systemSubtractTables != null) {
			// Example: subtracttables a,b and the internal list sys give a,b,sys. When the
			// internal list is already found as an item, it is not added again.
			if(subtractTables == null) {
				subtractTables = systemSubtractTables;
			} else if(Strings.indexOfItem(subtractTables,
					systemSubtractTables, ',') == -1) {
				subtractTables = subtractTables + ',' + systemSubtractTables;
			}
		}

		return subtractTables;
	}
	
	public String getSubtractTables() {
		return buildSubtractTables();
	}

	@Override
	public long countRows(Table tableName) {
		// The row count and both filter checks below are answered by the handler alone.
		return openSession().getRowCount(this, tableName);
	}

	@Override
	public boolean evaluateFilter(Query query, QueryOptions filter) {
		return openSession().isQuerySupported(this, query, filter);
	}

	@Override
	public boolean evaluateFilters(Query query, QueryOptions[] filters) {
		return openSession().isBatchSupported(this, query, filters);
	}
	
	public int getRowLimit(Query query) { 
		// The query's offset/limit value must be an OffsetLimit. With none there is no row limit,
		// which is reported as Integer.MAX_VALUE.
		OffsetLimit l = (OffsetLimit)query.getOffsetLimit();
		if(l == null)
			return Integer.MAX_VALUE;
		return l.getLimit();
	}
}
