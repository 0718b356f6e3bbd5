package dratalix.autorestphoenix.api.zephyr;

import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import dratalix.autorestphoenix.api.ParamBuffer;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.Reportable;
import dratalix.autorestphoenix.api.ResultReader;
import dratalix.autorestphoenix.api.SchemaBuilder;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.StatusRule;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.RequestBody;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.query.QueryOptions;

/**
 * Base for request handlers. Every hook does nothing and every capability check answers false, so
 * a subclass overrides only what its service supports.
 */
public abstract class AbstractZephyrHandler {
	protected final ZephyrErrorFactory errors;
	protected final ZephyrDriver driver;
	protected final ConnectionProperties properties;
	/**
	 * Shared by all handlers and seeded randomly, so ids differ between runs. Increments wrap
	 * around past Long.MAX_VALUE.
	 */
	private static long idCounter = new SecureRandom().nextLong();
	private final long instanceId;
	protected ResultCache resultCache = null;
	protected String baseUrl = null;
	/**
	 * Set once the session has been asked for a base URL, so a failed attempt is not repeated.
	 */
	private boolean baseUrlResolved = false;

	/**
	 * Create a new request handler.
	 */
	public AbstractZephyrHandler(ZephyrDriver driver, ZephyrErrorFactory errors, ConnectionProperties props) {
		this.errors = errors;
		this.driver = driver;
		this.properties = props;

		synchronized (this.driver) {
			// Pre-increment, so the id handed out is never the seed itself.
			instanceId = ++idCounter;
		}

		// A null base path from the driver makes resolveBaseUrl fall back to the session.
		baseUrl = this.driver.getBasePath();
	}

	public ZephyrDriver getDriver() {
		return driver;
	}

	public long getInstanceId() {
		return instanceId;
	}

	/**
	 * Builds the base URL from the session once, if the profile did not supply one.
	 * @param session    current session
	 */
	public void resolveBaseUrl(AbstractSession session) throws PhoenixException {
		// Runs at most once per handler, and never when the driver supplied a base path.
		if (baseUrl == null && !baseUrlResolved) {
			// Set before the attempt, so a URISyntaxException is not retried on the next call.
			baseUrlResolved = true;
			try {
				// An empty path and a null parameter list give the session's root URI.
				baseUrl = session.buildUri("", (List) null).toASCIIString();
			} catch (URISyntaxException e) {
				// the base URL stays unresolved
			}
		}
	}

	/**
	 * Prepares the handler for a session; resolves the base URL by default.
	 * @param session    current session
	 */
	public void initialize(AbstractSession session) throws PhoenixException {
		resolveBaseUrl(session);
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 * @param session    current session
	 */
	public void onOpen(AbstractSession session) throws PhoenixException {
	}

	/**
	 * Returns the shared result cache, creating it on first use.
	 * @param session    current session
	 */
	public ResultCache getResultCache(AbstractSession session) throws PhoenixException {
		// Locks on the handler, so concurrent first calls create a single cache.
		synchronized (this) {
			if (resultCache == null)
				resultCache = new ResultCache(driver);
		}
		return resultCache;
	}

	/**
	 * Fails if the profile defines no tables.
	 * @param session    current session
	 * @param schemaBuilder    collected table definitions
	 */
	public void checkTableDefinitions(AbstractSession session, SchemaBuilder schemaBuilder) throws PhoenixException {
		if (schemaBuilder.getColumnCount() == 0) {
			// This is unchecked, so it passes callers that catch only PhoenixException.
			throw new RuntimeException("Missing table definitions in profile for driver " + driver.getUrl());
		}
	}

	/**
	 * Hook called when the session closes, to end the service's login; does nothing by default.
	 * @param session    current session
	 */
	public void logout(AbstractSession session) throws PhoenixException {
	}

	/**
	 * Hook called with an outgoing request; does nothing by default.
	 * @param request    HTTP request to prepare
	 * @param operation    current operation
	 */
	public void beforeRequest(final HttpRequestBase request, final OperationKind operation) throws PhoenixException {
	}

	/**
	 * Hook called with a received response; does nothing by default.
	 * @param response    response received from remote end
	 * @param operation    current operation
	 */
	public void afterResponse(final CloseableHttpResponse response, final OperationKind operation) {
	}

	/**
	 * Hook called with a result; does nothing by default.
	 */
	public void onResult(ParamBuffer paramBuffer, Reportable query, PagedResult pagedResult) throws PhoenixException {
	}

	/**
	 * @return the base URL, or null if none could be resolved
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Return total row count, if available.
	 * @param session    current session
	 * @param table    table to examine
	 * @return the number of rows in table, -1 if unknown
	 */
	public long getRowCount(AbstractSession session, Table table) {
		return -1L;
	}

	/**
	 * Return true if the query is supported; false by default.
	 * @param session    current session
	 * @param query    query to process
	 * @param params    query options
	 */
	public boolean isQuerySupported(AbstractSession session, Query query, QueryOptions params) {
		return false;
	}

	/**
	 * Return true if the batch is supported; false by default.
	 * @param session    current session
	 * @param query    query to process
	 * @param params    query options
	 */
	public boolean isBatchSupported(AbstractSession session, Query query, QueryOptions[] params) {
		return false;
	}

	/**
	 * Hook called on errors; does nothing by default.
	 * @param message    error message
	 * @param cause    the exception
	 * @param maxDetailLength    message length limit
	 */
	public void onError(String message, Exception cause, long maxDetailLength) throws PhoenixException {
	}

	/**
	 * By default reports that the result's table does not exist.
	 * @param session    current session
	 * @param pagedResult    result to read
	 * @param errors    error factory
	 */
	public ArrayList<String[]> fetchRows(AbstractSession session, PagedResult pagedResult, ZephyrErrorFactory errors, Reportable tracer) throws PhoenixException {
		// Handlers that can read rows must override this. The default treats the result's table as
		// missing.
		throw errors.initMessages(pagedResult.getOwnerNode().getName());
	}

	/**
	 * Hook called before a row is written; does nothing by default.
	 * @param session    current session
	 * @param query    the row request
	 */
	public void beforeRowWrite(AbstractSession session, QueryRequest query) throws PhoenixException {
	}

	/**
	 * Hook called when a row write fails; does nothing by default.
	 * @param session    current session
	 * @param query    the row request
	 * @param error    exception thrown
	 */
	public void onRowError(AbstractSession session, QueryRequest query, Throwable error) throws PhoenixException {
	}

	/**
	 * @return the connection properties given to this handler
	 */
	public final ConnectionProperties getProperties() {
		return properties;
	}

	public PhoenixException createRequestError(OperationKind operation, StatusRule phase, ApiResponse context, HttpRequestBase request, String message, boolean isSecure) {
		String errorMessage = phase.getMessage(context);
		return errors.httpError(request, context, errorMessage);
	}

	/**
	 * Inserts and updates share the JSON builder and differ only in the operation passed to it.
	 */
	protected RequestBody buildInsertResult(ZephyrConnection conn, ResultDefinition column, MetadataField[] akey, int start, Object[] params) {
		return buildJsonResult(conn, akey, start, params, OperationKind.INSERT);
	}

	protected RequestBody buildUpdateResult(ZephyrConnection conn, ResultDefinition column, MetadataField[] akey, int start, Object[] params) {
		return buildJsonResult(conn, akey, start, params, OperationKind.UPDATE);
	}

	protected RequestBody buildEmptyResult(ZephyrConnection conn, ResultDefinition result, MetadataField[] akey, int start, Object[] params) {
		// Null means no request body is built.
		return null;
	}

	protected RequestBody buildJsonResult(ZephyrConnection conn, MetadataField[] akey, int start, Object[] params, OperationKind operation) {
		ObjectNode request = Strings.MAPPER.createObjectNode();
		RequestBody value = new RequestBody();
		// The mapper fills the node before it is serialized, so the body includes every mapped
		// field.
		value.setParameters(ResultMapper.mapJson(request, conn, akey, start, params, operation));
		value.setBody(request.toString());
		return value;
	}

	protected RequestBody buildPlainResult(ZephyrConnection conn, MetadataField[] akey, int start, Object[] params, OperationKind operation) {
		RequestBody value = new RequestBody();
		// Plain requests carry only parameters, and no body is set.
		value.setJson(false);
		value.setParameters(ResultMapper.mapPlain(conn, akey, start, params, operation));
		return value;
	}

	public ResultReader createResultSet(ZephyrConnection connection, Query query, PagedResult firstPage) {
		// The reader starts from the first page, which has already been fetched.
		return new PagedRowReader(connection, query, firstPage);
	}
}
