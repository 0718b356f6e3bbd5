package dratalix.autorestphoenix.api.zephyr;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.DriverException;
import dratalix.autorestphoenix.api.ErrorFactory;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.Limit;
import dratalix.autorestphoenix.api.Schema;
import dratalix.autorestphoenix.api.core.ResultPage;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.StatusRule;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.io.AbstractConnection;
import dratalix.autorestphoenix.api.io.ConnectionUrl;
import dratalix.autorestphoenix.api.io.ErrorReporterBase;
import dratalix.autorestphoenix.api.io.ResultReader;
import dratalix.autorestphoenix.api.io.RowBatch;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.TableReference;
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
    private Map<String, ResultDefinition> tables;
	
	public ZephyrConnection(JdbcDialect dialect, ConnectionUrl url, ConnectionProperties properties, ConnectionProperties systemProperties, MetaDatabase db) {
		super(dialect, url, properties, systemProperties, db);
	}

    @Override
	public ZephyrSession getActiveSession() {
    	return (ZephyrSession)session;
    }

	@Override
    public ErrorFactory createErrors() {
        return new ZephyrErrorFactory(((AbstractConnection) this).driver.getName(), getContext());
    }

	@Override
	public void connect() throws DriverException {
	}

	@Override
	public void disconnect() throws DriverException {
	}
 
    @Override
    public ZephyrErrorFactory getSettings() {
        return (ZephyrErrorFactory)(ZephyrErrorFactory)super.getSettings();
    }

    @Override
    public ResultReader openStream(Query query, long rowCount, boolean primary) throws DriverException {
    	// Without a session, this fails with error 9506 before the query is wrapped.
    	if (session == null)
            throw ((AbstractConnection) this).errors.errorFor(9506);
    	PagedResult q = new PagedResult(query, this, getSettings());
        return openSession().openReader(this, query, q);
    }
    
    @Override
    public SchemaBuilder getExecutionContext(){
    	return new SchemaBuilder();
    }

	@Override
	public boolean isSupported(Query query) throws DriverException {
		return true;
	}


	@Override
		public String buildSql(Query query) throws DriverException {
	    	// Wraps the query the same way openStream does and uses the default fetch size, but
	    	// only renders the text.
	    	PagedResult q = new PagedResult(query, this, getSettings());
			return q.buildQuery(null, new ResultPage(this, null, q, null, 0, getDefaultFetchSize(), 0, 0, true)).toString();
		}


    @Override
    public final void beforeRequest(HttpRequestBase httpRequest, OperationKind operation) throws DriverException {
    	// These hooks forward to the handler only while a session exists; otherwise they do
    	// nothing.
    	if(openSession() != null)
    		openSession().beforeRequest(httpRequest, operation);
    }

    @Override
    public final void afterResponse(CloseableHttpResponse httpResponse, OperationKind operation) {
    	if(openSession() != null)
    		openSession().afterResponse(httpResponse, operation);
    }

    @Override
    public DriverException buildStatusError(OperationKind operation, StatusRule statusCode, ApiResponse jsonResponse, HttpRequestBase httpRequest, String jsonText, boolean fromJson) {
    	// With no session, the base class builds the status error.
    	if(openSession() != null)
    		return openSession().buildStatusError(operation, statusCode, jsonResponse, httpRequest, jsonText, fromJson);
    	else
    		return super.buildStatusError(operation, statusCode, jsonResponse, httpRequest, jsonText, fromJson);
    }

	@Override
	public void handleFailure(String message, Exception rootCause, long serverTraceId) throws DriverException {
		// The handler sees the failure first, then the base class handles it as well.
		if(openSession() != null)
			openSession().handleFailure(message, rootCause, serverTraceId);
		super.handleFailure(message, rootCause, serverTraceId);
	}

	/**
	 * Each row runs on its own. A failing row adds an error carrying its index and the loop goes
	 * on. The return value counts rows that succeeded. Example: 5 rows with row 2 failing returns
	 * 4 and adds one error with index 2.
	 */
	@Override
	public int executeBatch(RowBatch batch) throws DriverException {
		final int total = batch.rows.length;
		int count = 0;
		ResultDefinition table =(ResultDefinition) batch.target.getTable();
		// One holder is reused for every row and only values is swapped. keyIndexes[0] is the key
		// index for the whole batch.
		ResultDefinitionHolder operation = new ResultDefinitionHolder(table, batch.columns, batch.keyIndexes[0], null);

		for(int i = 0; i < total; i++) {
			try {
				operation.values = batch.rows[i];	
				// operationType 1 is insert, 2 is delete and 3 is update. Any other value raises
				// error 9073, which is caught and recorded per row like any other failure.
				if (batch.operationType == 2) {
					deleteRow(operation);
				} else if (batch.operationType == 1) {
					// The row is refreshed only when the handler reports modified columns.
					if(insertRow(operation)) refreshRow(operation);
				} else if (batch.operationType == 3) {
					if(updateRow(operation)) refreshRow(operation);
				} else {
					throw ((AbstractConnection) this).errors.errorFor(9073);
				}
				count++;
			} catch(DriverException e) {
				ErrorReporterBase err = new ErrorReporterBase(batch.getStatementId(), i);
				err.setCode(e.getCode());
				err.setMessage(e.getMessage());
				err.setDetail(e.getDetail());
				batch.addError(err);
			}
		}
		return count;
	}
	
	private final void refreshRow(ResultDefinitionHolder operation) throws DriverException {
	}

	private final void deleteRow(ResultDefinitionHolder operation) throws DriverException {
        session.delete(this, operation);
	}
	
	/**
	 * 
	 * @param operation
	 * @return true if any columns were modified
	 * @throws DriverException
	 */
	private final boolean insertRow(ResultDefinitionHolder operation) throws DriverException {
		UpdateResult result = (UpdateResult) session.insert(this, operation);
		return result.modified;
	}
	
	/**
	 * 
	 * @param operation
	 * @return true if any columns were modified
	 * @throws DriverException
	 */
	private final boolean updateRow(ResultDefinitionHolder operation) throws DriverException {
		UpdateResult result = (UpdateResult) session.update(this, operation);
		return result.modified;		
	}
	

	@Override
	public String getDialectName() {
        return ((ZephyrDialect)getDriver().getDefinition()).getName();
	}

    /**
     * Returns the session's handler, not the session. Returns null when there is no session.
     */
    public AbstractZephyrHandler openSession() {
        return session == null ? null : ((ZephyrSession)session).getHandler();
    }
	
	public InputStream openInputStream(long length, String encoding)
			throws DriverException {
		return null;
	}

	public BuildStatus reauthenticate() throws DriverException {
		ZephyrSession zSession = (ZephyrSession)session;
		return zSession.getBuildStatus(this);
	}

	/**
	 * The schema is populated only while tables is null.
	 */
	public void onRowChanged(Schema builder) throws DriverException {
		if(tables == null) {
			ZephyrSession zSession = (ZephyrSession)session;
			zSession.populateSchema(this, builder);
		}
	}
	
	/**
	 * Starts from the driver's default options; keys from the defaultqueryoptions property replace
	 * matching defaults.
	 */
	public Map<String, String> getQueryOptions() {
		Map<String, String> queryOptions = ((ZephyrDriver)((AbstractConnection) this).driver).getDefaultQueryOptions();

		if (getProperties().getMap("defaultqueryoptions") != null) {
			queryOptions.putAll(getProperties().getMap("defaultqueryoptions"));
		}
	
		return queryOptions;
	}

    public int getDefaultFetchSize() {
        return computeFetchSize(false);
    }
    
    /**
     * wsfetchsize 0 means use maxRecords, and a maxRecords below 1 becomes 2000. Example: both 0
     * gives 2000; wsfetchsize 500 gives 500. The 0..maxRecords range is enforced only when
     * forValues is true, otherwise the value is returned unchecked.
     */
    private final int computeFetchSize(boolean forValues) throws DriverException {
        
        int maxRecords = ((ZephyrDriver)((AbstractConnection) this).driver).getMaxRecords();
        if(maxRecords < 1)
            maxRecords = 2000;
        
        int fetchSize = getProperties().getInt("wsfetchsize");
    
        if(forValues) {
            if(fetchSize < 0 || fetchSize > maxRecords)
                throw ((AbstractConnection) this).errors.rangeError("wsfetchsize", 0, maxRecords);
        }
        
        if(fetchSize == 0)
            fetchSize = maxRecords;
        
        return fetchSize;
    }
	
	private final String buildSubtractTables() {
		String subtractTables = ((AbstractConnection) this).properties.getString("subtracttables");
		// A blank subtracttables value counts as unset.
		if(subtractTables != null && subtractTables.trim().length() == 0)
			subtractTables = null;

		String systemSubtractTables = ((ZephyrDriver)((AbstractConnection) this).driver).getInternalTables();

		// If showinternaltables is true combine subtracttables with the internal tables.
		if(((AbstractConnection) this).properties.getBoolean("showinternaltables") && systemSubtractTables != null) {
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
	public long countRows(TableReference tableName) {
		return openSession().countRows(this, tableName);
	}

	@Override
	public boolean evaluateFilter(Query query, QueryOptions filter) {
		return openSession().evaluateFilter(this, query, filter);
	}

	@Override
	public boolean evaluateFilters(Query query, QueryOptions[] filters) {
		return openSession().evaluateFilters(this, query, filters);
	}
	
	public int getRowLimit(Query query) { 
		Limit l = (Limit)query.getLimit();
		// No limit on the query means Integer.MAX_VALUE rows.
		if(l == null)
			return Integer.MAX_VALUE;
		return l.getCount();
	}
}
