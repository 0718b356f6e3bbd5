/*
 * Sends REST requests for a driver connection and turns each reply into an ApiResponse, taking it
 * from a lazily built Apache HttpClient, a local file, a classpath resource, a jar URL or a
 * recorded snapshot. connect() prepares the authenticator and, when the item has a schema, opens
 * an ActiveSession; from then on the statistic counters delegate to that session, and before that
 * they use local fields. The execute methods all go through performRequest, which adds auth
 * headers, checks the response cache and runs a retry loop driven by the StatusRule the dialect
 * picks for each reply. On success, queries are parsed by ResponseParser. When debugrecord or
 * debugplayback is set, exchanges are written to or served from numbered snapshot files whose last
 * index is kept in a .pxrecord file.
 */
package dratalix.autorestphoenix.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import dratalix.autorestphoenix.api.auth.AuthMethod;
import dratalix.autorestphoenix.api.core.StatusRule;
import dratalix.autorestphoenix.api.core.RequestTrace;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.CachingInputStream;
import dratalix.autorestphoenix.api.core.DurationFormatter;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.ResponseFormat;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.ResponseStatus;
import dratalix.autorestphoenix.api.io.CompoundValue;
import dratalix.autorestphoenix.api.io.ResultCursor;
import dratalix.autorestphoenix.api.io.ResultReader;
import dratalix.autorestphoenix.api.io.RowBatch;
import dratalix.autorestphoenix.api.io.TableDefinition;
import dratalix.autorestphoenix.api.io.Value;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.metadata.Operation;
import dratalix.autorestphoenix.api.metadata.Argument;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.query.QueryOptions;
import dratalix.autorestphoenix.api.zephyr.QueryRequest;
import dratalix.autorestphoenix.api.zephyr.ResponseParser;
import dratalix.autorestphoenix.api.zephyr.ZephyrDriver;
import dratalix.autorestphoenix.api.zephyr.ZephyrConnection;
import dratalix.autorestphoenix.sql.ConnectionContext;
import dratalix.autorestphoenix.sql.ConnectionManager;
import dratalix.autorestphoenix.sql.error.SqlErrors;
import dratalix.autorestphoenix.sql.lib.FileAccess;

/**
 * Abstract session implementation.
 */
public abstract class AbstractSession extends dratalix.autorestphoenix.api.io.AbstractDriverConnection
		implements dratalix.autorestphoenix.api.auth.PropertySource {

	/**
	 * Name of the index file kept in the record and playback directories; writeRecord overwrites
	 * it with a key and the last snapshot index, and readRecordIndex reads it back to carry on the
	 * numbering.
	 */
	private static final String recordFileName = ".pxrecord";

	// Properties are exposed through the public interface.
	private final ConnectionProperties properties;

	/**
	 * Starts as the method named by the driver configuration and is replaced in openSession when
	 * the opened session supplies its own. performRequest calls it to add headers before every
	 * attempt and to handle every response.
	 */
	private AuthMethod authenticator;

	// Lazily created HTTP client, shared by all requests of this session.
	private CloseableHttpClient httpClient = null;

	// Set when the session factory opens a session.
	protected ActiveSession session;

	// Request configurations for plain HTTP and for HTTPS requests
	private RequestConfig defaultRequestConfig;
	/**
	 * Both request configurations stay null until getHttpClient first builds the client, and they
	 * are set from the same helper in the same step; requestConfigFor builds the client first so
	 * it never sees them unset just because no request has run yet.
	 */
	private RequestConfig httpsRequestConfig;

	/**
	 * Non-null only when the recordrestevents property is true. performRequest appends one
	 * RequestTrace per attempt while holding the list's monitor. A null list means tracing is off,
	 * and recordExchange then drops the Authorization header from snapshots.
	 */
	private final ArrayList<RequestTrace> requestTraces;

	/**
	 * Written at the start of every snapshot. In record mode it is set on the first exchange from
	 * sessionKey, or from a random UUID when no key was set. In playback mode it comes from the
	 * first replayed response.
	 */
	private String recordId;	
		
	/**
	 * Built from debugrecord; an empty property leaves it null, and recordExchange then returns at
	 * once, so nothing is recorded.
	 */
	private final File recordDir;
	/**
	 * Built from debugplayback; when non-null, performRequest reads every response from snapshot
	 * files instead of contacting a server, and the cache is not consulted.
	 */
	private final File playbackDir;
	/**
	 * Zero means numbering has not started: the next recorded or replayed exchange first asks
	 * readRecordIndex where to resume. Record and playback share this counter.
	 */
	private int snapshotIndex = 0;

	/**
	 * Keys the .pxrecord file, so numbering resumes only for the same key. It is written with
	 * String.valueOf, so an unset key is stored and compared as the text "null".
	 */
	private String sessionKey;

	/**
	 * Obtained once per session from HttpCacheManager.getInstance(this); performRequest looks
	 * responses up here before going to the network and stashes only responses that actually came
	 * from a server.
	 */
	private final dratalix.autorestphoenix.api.core.HttpCacheManager responseCache;


	// always return this zero-length array to avoid allocation
	private static final Operation [] NO_COLUMNS = new Operation[0];

	public static final int FLAG_BIT_2 = 2;
	public static final int FLAG_BIT_4 = 4;

	/**
	 * Plain value holder set and read by setRowCount/getRowCount; unlike the counters below it is
	 * never forwarded to the session.
	 */
	private int rowCount = 0;
	/**
	 * connectCount, recordCount, activeCount, pendingCount and commitCount are fallbacks: each
	 * accessor below reads or writes the field only while session is null and otherwise forwards
	 * the call to the ActiveSession.
	 */
	private int connectCount = 0;
	private long recordCount = 0L;
	private int activeCount = 0;
	private int pendingCount = 0;
	private int commitCount = 0;
	/**
	 * The two auto-commit tallies are only ever kept locally, even once a session exists;
	 * performRequest calls setAutoCommit(false) once per attempt, so autoCommitOffCount also
	 * counts processed attempts.
	 */
	private int autoCommitOnCount = 0;
	private int autoCommitOffCount = 0;
	/**
	 * Connect time last seen by this connection. refreshSession compares it with the value a
	 * request captured before its first attempt, so that only one of several failing requests
	 * reconnects.
	 */
	private long lastConnectTime = 0L;

	/**
	 * Setup new session instance.
	 *
	 * @param dialect
	 * @param value
	 * @param properties
	 * @param defaults
	 * @param metaDatabase
	 */
	public AbstractSession(
			final JdbcDialect dialect,
			final CompoundValue value,
			final ConnectionProperties properties,
			final ConnectionProperties defaults,
			dratalix.autorestphoenix.api.metadata.MetaDatabase metaDatabase) {
		// The superclass keeps dialect, value and the metadata database; the dialect's URL is
		// later used for error objects, the User-Agent and driver lookups.
		super(dialect, value, metaDatabase);

		this.properties = properties;
		// Defaults go into the superclass field; isUppercaseIdentifiers and the open log read them
		// there rather than from the session properties.
		super.defaultProperties = defaults;

		// The trace list exists only when tracing is requested, so every trace step below tests it
		// for null first.
		this.requestTraces = properties.getBoolean("recordrestevents")		
				? new ArrayList<RequestTrace>()
				: null;

		// The cache is created after the properties are assigned, because getInstance receives
		// this session.
		this.responseCache = dratalix.autorestphoenix.api.core.HttpCacheManager.getInstance(this);

		// An empty debugrecord or debugplayback value disables that mode; both can be set, and
		// playback then takes precedence for fetching while recording still writes snapshots.
		String location = properties.getString("debugrecord");
		recordDir = location.isEmpty() ? null : new File(location);

		location = properties.getString("debugplayback");
		playbackDir = location.isEmpty() ? null : new File(location);
								
		// the authentication method comes from the driver configuration
		dratalix.autorestphoenix.api.props.ConnectionProperties2 tsProperties = MetaDatabase.lookupConfig(dialect.getUrl());
		// Without an explicit authenticationmethod property, null is passed and the choice is left
		// to getAuthenticationMethod of the driver configuration.
		String authName = null;
		if (properties.hasProperty("authenticationmethod")) {
			authName = properties.getString("authenticationmethod");
		}
		this.authenticator = tsProperties.getAuthenticationMethod(authName);
	}

	/**
	 * Opens the session through the item's schema; session is assigned here and not cleared by
	 * disconnect, so a second open on the same object fails with error 9505.
	 */
	private final void openSession() {
		if (this.session != null) {
			throw getErrors().createError(9505);
		}
		// The log entry is built only at FINE level so that option strings are not assembled when
		// nobody reads them.
		if (super.logBuilder.isLoggable(Level.FINE)) {
			super.logBuilder.reset()
			.addString("ServerName", this.properties.getString("serverName"))
			.addString("SessionOptionsString", this.properties.getOptionString())
			.addString("ConfigOptionsString", super.defaultProperties.getOptionString())
			.logMessage(Level.FINE, getClass().getName() + ".open");
		}

		try {
			// From this point all delegated counters go to the returned session instead of the
			// local fields.
			this.session = super.item.getSchema().open(this);

			// A session that brings its own authenticator overrides the configured one; a null
			// result keeps the existing method.
			AuthMethod sessionAuthenticator = this.session.getAuthenticator();  
			if (sessionAuthenticator != null) {
				this.authenticator = sessionAuthenticator;
			}

			// Incremented on the field directly; once session is set, getConnectCount reports the
			// session's count instead.
			this.connectCount++;

		} catch (PhoenixException pe) {
			// Error 9900 from the open is re-raised as error 9957 carrying the original message;
			// any other PhoenixException propagates unchanged.
			if (pe.getErrorCode() == 9900) {		
				throw PhoenixErrors.createError(null, pe, 9957, new Object [] { pe.getMessage() });
			}
			throw pe;
		}
	}
	
	/**
	 * Prepares authentication, opens the session when a session factory exists and then calls {@link #onOpen()}.
	 */
	public final void connect() {
		// Authentication is prepared before the session is opened, and skipped entirely for
		// read-only connections.
		if(!isReadOnly()) {
			this.authenticator.prepare(this);
		}
		// Without a schema no session is opened, so onOpen finds session null and the base
		// implementation does nothing.
		if (super.item.getSchema() == null) {
			onOpen();
			return;
		}
		openSession();
		onOpen();
	}

	/**
	 * Used by refreshSession when there is no session: refresh() replaces prepare() because the
	 * credentials are known to be stale.
	 */
	private final void reauthenticate() {
		this.authenticator.refresh(this);
		onOpen();
	}

	/**
	 * Closes through the schema when there is one, then notifies the session; the session field
	 * keeps its value afterwards.
	 */
	public final void disconnect() {
		if (super.item.getSchema() != null) {
			super.item.getSchema().close(this);
		}
		onClose();
	}

	/**
	 * Notifies the active session, if any, that this connection has been opened.
	 */
	@Override
	public void onOpen() {
		if (this.session != null) {
			this.session.onOpen(this);
		}
	}

	@Override
	public void onClose() {
		if (this.session != null) {
			this.session.onClose(this);
		}
	}

	/**
	 * A read-only connection does not prepare authentication in {@link #connect()}.
	 *
	 * @return true if the connection is read-only, false by default
	 */
	public boolean isReadOnly() {
		return false;
	}

	/**
	 * The HTTP Client to use for processing all HTTP requests through
	 * this session.  It is created on first use.
	 *
	 * @return
	 */
	public synchronized CloseableHttpClient getHttpClient() {
		// Synchronized so concurrent first calls build one client. The helper configures the
		// builder from dialect and properties and also supplies the per-scheme request
		// configurations captured alongside.
		if (this.httpClient == null) {
			HttpClientBuilder hcb = HttpClientBuilder.create();
			dratalix.autorestphoenix.api.core.HttpClientHelper configurer = new dratalix.autorestphoenix.api.core.HttpClientHelper(super.dialect, this.properties);
			configurer.configure(hcb);
			this.httpClient = hcb.build();
			this.defaultRequestConfig = configurer.getHttpConfig();
			this.httpsRequestConfig = configurer.getHttpsConfig();
		}
		return this.httpClient;
	}

	/**
	 * Builds the client first so both request configurations are set. Patterns in
	 * http.nonProxyHosts are split on '|' and matched by where a '*' appears. For example,
	 * "*.local" matches as a suffix, "build*" as a prefix, "*corp*" as a substring, and anything
	 * else only exactly; a lone "*" matches every host.
	 */
	private final RequestConfig requestConfigFor(HttpRequestBase request) {
		// Reads httpClient directly and calls the synchronized getter only when it is still null,
		// which also fills both request configurations.
		if (this.httpClient == null) {
			getHttpClient();
		}
		
		RequestConfig rc;
		// The scheme picks the configuration: "https" gets the HTTPS one, and every other scheme,
		// including null, gets the plain one.
		if ("https".equals(request.getURI().getScheme())) {
			rc = this.httpsRequestConfig;
		} else {
			rc = this.defaultRequestConfig;
		}
		// A null configuration means the request keeps whatever configuration it already has.
		if (rc == null) {
			return null;
		}
		// hosts listed in http.nonProxyHosts get no request configuration
		String nonProxyHosts = System.getProperty("http.nonProxyHosts");
		// No entries in http.nonProxyHosts means the chosen configuration applies to every host.
		if (!Strings.isBlank(nonProxyHosts)) {
			String host = request.getURI().getHost();
			for (String nonProxyHost : Strings.split(nonProxyHosts, '|')) {
				// The switch value encodes the star positions: 0 none, 1 leading only, 2 trailing
				// only, 3 both. For "*corp*" it is 1+2=3, so the code tests whether the host
				// contains "corp".
				switch ((nonProxyHost.startsWith("*") ? 1 : 0) + (nonProxyHost.endsWith("*") ? 2 : 0)) {				
				case 0:
					if (host.equals(nonProxyHost))
						return null;
					break;
				case 1:
					if (host.endsWith(nonProxyHost.substring(1)))
						return null;
					break;
				case 2:
					if (host.startsWith(nonProxyHost.substring(0, nonProxyHost.length()-1)))
						return null;
					break;
				default:
					// The length check handles a lone "*", which starts and ends with a star;
					// without it substring(1, 0) would throw instead of matching every host.
					if (nonProxyHost.length() == 1 || host.contains(nonProxyHost.substring(1, nonProxyHost.length()-1)))
						return null;
					break;
				}		
			}
		}		
		// Reached only when no pattern matched the host, so the proxy-bearing configuration is
		// applied.
		return rc;
	}

	@Override
	public PhoenixErrors createErrors() {
		// Errors are tied to the dialect URL and this connection's log builder, which getErrors
		// callers below rely on for logging.
		return new PhoenixErrors(super.dialect.getUrl(), getLogBuilder());
	}

	@Override
	public final JdbcDialect getDialect() {
		return super.dialect;		
	}



	/**
	 * The properties of this session.
	 */
	@Override
	public final ConnectionProperties getProperties() {
		return properties;
	}

	/**
	 * The registered timestamp type of this session's type map; converters give the temporal
	 * values they build its fractional-second scale.
	 */
	public dratalix.autorestphoenix.api.type.TypeInfo getSettings() {
		// Looks up the type-map entry registered for java.sql.Types.TIMESTAMP on this session's
		// dialect.
		return getDialect().getTypeMap().lookupColumn(java.sql.Types.TIMESTAMP);
	}

	@Override
	public final ConnectionProperties getDefaultProperties() {
		return super.defaultProperties;
	}


	/**
	 * Should the column be uppercase?  This is purely stylistic.
	 * @return
	 */
	public boolean isUppercaseIdentifiers() {
		// Read from the default (configuration) properties, not from the per-connection
		// properties.
		return super.defaultProperties.getBoolean("uppercaseidentifiers");
	}

	/**
	 * The cache of HTTP responses used by this session.
	 *
	 * @return
	 */
	public final dratalix.autorestphoenix.api.core.HttpCacheManager getResponseCache() {
		return this.responseCache;
	}


	@Override
	public abstract String buildSql(dratalix.autorestphoenix.api.query.Query query);

	/**
	 * The "default" implementation is to not support this function.
	 */
	@Override
	public long countRows(Table table) {
		return -1;
	}

	/**
	 * The "default" implementation is to not support this function.
	 */
	@Override
	public ResultCursor createCursor(Operation procedure, final Argument [] args, final Object [] data) {
		return null;
	}
	

	@Override
	public void applyLimit(dratalix.autorestphoenix.api.query.Query query, int offset, int limit) {
		// Offset and limit are stored unchanged on the query; checking them is left to whoever
		// consumes the OffsetLimit.
		OffsetLimit ol = new OffsetLimit(offset, limit);
		query.setOffsetLimit(ol);
	}


	@Override
	public Operation [] getColumnDefs() {
		// Returns the shared empty array, so callers must not rely on getting a distinct array and
		// can never add through it.
		return NO_COLUMNS;
	}

	@Override
	public void addColumn(Operation col) {
		// ignore
	}

	/**
	 * {@inheritDoc}
	 *
	 * The "default" implementation throws, this function is not supported.
	 */
	@Override
	public int executeBatch(RowBatch batch) {
		// Batches are refused with error 9073 in this base class.
		throw SqlErrors.unsupported(9073);
	}

	public void setRowCount(int r) {
		this.rowCount = r;
	}

	public int getRowCount() {
		return this.rowCount;
	}

	/**
	 * Without a session the call only increments connectCount; with one it is forwarded. The
	 * on/off tally is updated locally in both cases.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) {
		if (this.session == null) {
			this.connectCount++;
		} else {
			this.session.setAutoCommit(autoCommit);
		}
		if (autoCommit) {
			this.autoCommitOnCount++;
		} else {
			this.autoCommitOffCount++;
		}
	}

	@Override
	public int getConnectCount() {
		// Like the other delegated accessors, the result switches source once openSession has
		// assigned a session; values accumulated locally before that stay in the field.
		if (this.session == null) {
			return this.connectCount;
		} else {
			return this.session.getConnectCount();
		}
	}

	@Override
	public void setConnectCount(int s) {
		if (this.session == null) {
			this.connectCount = s;
		} else {
			this.session.setConnectCount(s);
		}
	}

	@Override
	public int getAutoCommitOnCount() {
		return this.autoCommitOnCount;
	}

	@Override
	public int getAutoCommitOffCount() {
		return this.autoCommitOffCount;
	}

	@Override
	public long getRecordCount() {
		// performRequest adds the parsed row count here after each successful SELECT, through
		// setRecordCount(getRecordCount() + rows).
		if (this.session == null) {
			return this.recordCount;
		} else {
			return this.session.getRecordCount();
		}
	}

	@Override
	public void addRecords(int i) {
		// Adds to the local total only while there is no session; a negative argument lowers the
		// count.
		if (this.session == null) {
			this.recordCount += i;
		} else {
			this.session.addRecords(i);
		}
	}

	@Override
	public void setRecordCount(long t) {
		if (this.session == null) {
			this.recordCount = t;
		} else {
			this.session.setRecordCount(t);
		}
	}

	@Override
	public int getActiveCount() {
		if (this.session == null) {
			return this.activeCount;
		} else {
			return this.session.getActiveCount();
		}
	}

	@Override
	public void openStatement() {
		if (this.session == null) {
			// openStatement and closeStatement adjust the count by one each way, so the count
			// stays accurate only when every open is paired with a close.
			this.activeCount++;
		} else {
			this.session.openStatement();
		}
	}

	@Override
	public void closeStatement() {
		if (this.session == null) {
			this.activeCount--;
		} else {
			this.session.closeStatement();
		}
	}

	@Override
	public void setActiveCount(int u) {
		if (this.session == null) {
			this.activeCount = u;
		} else {
			this.session.setActiveCount(u);
		}
	}

	@Override
	public int getPendingCount() {
		if (this.session == null) {
			return this.pendingCount;
		} else {
			return this.session.getPendingCount();
		}
	}

	@Override
	public void addPending() {
		if (this.session == null) {
			this.pendingCount++;
		} else {
			this.session.addPending();
		}
	}

	@Override
	public void removePending() {
		if (this.session == null) {
			this.pendingCount--;
		} else {
			this.session.removePending();
		}
	}

	@Override
	public void setPendingCount(int v) {
		if (this.session == null) {
			this.pendingCount = v;
		} else {
			this.session.setPendingCount(v);
		}
	}

	@Override
	public int getCommitCount() {
		if (this.session == null) {
			return this.commitCount;
		} else {
			return this.session.getCommitCount();
		}
	}

	@Override
	public void incrementCommits() {
		if (this.session == null) {
			this.commitCount++;
		} else {
			this.session.incrementCommits();
		}
	}

	@Override
	public void decrementCommits() {
		if (this.session == null) {
			this.commitCount--;
		} else {
			this.session.decrementCommits();
		}
	}

	@Override
	public void setCommitCount(int w) {
		if (this.session == null) {
			this.commitCount = w;
		} else {
			this.session.setCommitCount(w);
		}
	}

	@Override
	public int getUpdateCount(int i) {
		// Returns 0 for any index in this base class.
		return 0;
	}

	@Override
	public ResultReader openReader(ResultReader.ResultMetadata meta) {
		return null; // no rows
	}

	@Override
	public HashMap<String, Integer> createTable(TableDefinition def) {
		// The DDL operations below are all refused with an unsupported error naming the statement.
		throw PhoenixErrors.unsupported("CREATE TABLE");
	}

	@Override
	public HashMap<String, Integer> dropTable(Table meta, boolean b) {
		throw PhoenixErrors.unsupported("DROP TABLE");
	}

	@Override
	public HashMap<String, Integer> alterTableAddColumn(Table meta, Value value, int columnIndex) {
		throw PhoenixErrors.unsupported("ALTER TABLE ADD COLUMN");
	}

	@Override
	public HashMap<String, Integer> alterTableDropColumn(MetadataField field) {
		throw PhoenixErrors.unsupported("ALTER TABLE DROP COLUMN");
	}
	
	@Override 
	public HashMap<String, Integer> alterTableAddForeignKey(Table tm, MetadataField field, MetadataField columnRef) {
		throw PhoenixErrors.unsupported("ALTER TABLE ADD FOREIGN KEY");		
	}

	@Override
	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	@Override
	public dratalix.autorestphoenix.api.io.Cursor openCursor(Table table,
			final QueryOptions options, long offset) {
		return null;
	}

	@Override
	public String getDialectName() {
		return super.dialect.getDialectName();
	}


	@Override
	public String getCatalog() {
		return null;
	}
		
	public final List<RequestTrace> getRequestTraces() {
		// Returns the live list, not a copy, or null when tracing is off; performRequest adds to
		// it while synchronized on the list itself.
		return this.requestTraces;
	}
		
	/**
	 * Returns the URI for a path of a request to the server.
	 *
	 * @param table
	 * @param params
	 * @return
	 * @throws URISyntaxException
	 */
	public final URI buildUri(String table, List<NameValuePair> params) throws URISyntaxException {
		// Passes no metadata, so buildUriBuilder falls back to the metadata source of
		// getMetadataLocal().
		URIBuilder builder = buildUriBuilder(table, params, null);
		return builder.build();
	}

	/**
	 * Get a URI building interface based on Apache's
	 * {@link URIBuilder} class.
	 *
	 * @param path        The sub-path specific to this request
	 * @param query       The query string to make the request use
	 * @param zephyr      Instance to lookup existing values against.
	 * @return
	 */
	public final URIBuilder buildUriBuilder(CharSequence path
			, List<NameValuePair> query
			, ZephyrMetadata zephyr) {
		String encryptionMethod = this.properties.getString("encryptionmethod");
		Integer portNumber = this.properties.getInteger("portNumber");

		// Stays true unless a ZephyrDriver dialect reports no base path; only then does a scheme
		// prefix on the server name leave encryptionmethod untouched.
		boolean apiGateway = true;
		
		// An explicitly passed metadata object wins; otherwise the current metadata source is used
		// if present.
		if (zephyr == null && getMetadataLocal() != null) {
			zephyr = (ZephyrMetadata) getMetadataLocal().getSource();
		}
		
		String serverName = null;
		String serverPath = this.properties.getString("serverpath");
		// For a ZephyrDriver the driver's base path replaces the serverName property entirely.
		if (super.dialect instanceof ZephyrDriver) {
			serverName = ((ZephyrDriver)super.dialect).getBasePath();
			apiGateway = serverName != null;
		}

		// Fallback order for the server: ZephyrDriver base path, then the serverName property,
		// then the metadata base URL.
		if (serverName == null) {
			serverName = this.properties.getString("serverName");
			if (zephyr != null && serverName == null) {
				serverName = zephyr.getBaseUrl();
			}
			// With no server at all the path is the whole location: encryption is cleared so the
			// scheme defaults to "file", unless the path itself starts with a scheme prefix
			// handled below.
			if (serverName == null) {
				// the path carries the whole location
				encryptionMethod = "";
				serverName = path.toString();
				serverPath = null;
				path = null;
			}
		}

		// A scheme written into the server name overrides encryptionmethod, e.g. "http:..." yields
		// "noEncryption" even when the property says SSL.
		if (apiGateway) {
			// scheme derived from server name, it included scheme
			if (serverName.startsWith("https:")) {
				encryptionMethod = "SSL";
			}
			if (serverName.startsWith("http:")) {
				encryptionMethod = "noEncryption";
			}
		}
		
		return createUriBuilder(encryptionMethod, serverName, portNumber, serverPath, path, query);
	}

	/**
	 * Static so it can build URIs without a session; it treats encryptionMethod as the scheme
	 * choice and the server name as possibly carrying a scheme prefix and a path.
	 */
	public static final URIBuilder createUriBuilder(
			final String encryptionMethod
			, String serverName
			, Integer portNumber
			, String serverPath
			, final CharSequence path
			, List<NameValuePair> query
			) {
		// Need to support /api/v1  => /api/v1/table
		// need to support api/v1	 => /api/v1/table
		// Just the table folks /table

		if (portNumber == null) {
			// A port of 0 means "leave the port out of the URI", which is also what null becomes
			// here.
			portNumber = 0;
		}	

		String scheme;  // Defaults to file if no known encryption method

		// Default ports are dropped, so SSL with 443 or plain HTTP with 80 produces a URI with no
		// explicit port.
		if ("SSL".equals(encryptionMethod)) {
			scheme = "https";
			if (portNumber == 443) {
				portNumber = 0;
			}
		} else if ("noEncryption".equals(encryptionMethod)) {
			scheme = "http";
			if (portNumber == 80) {
				portNumber = 0;
			}
		} else {
			// Any other method value, including the empty string set when only a path was given,
			// selects the "file" scheme.
			scheme = "file";
		}

		if (serverName == null) {
			serverName = "";
		}

		// http: and https: prefixes are only stripped, leaving the scheme from encryptionMethod;
		// file: and res: prefixes also set the scheme.
		if (serverName.length() > 0) {
			// snip the scheme out of the server name
			if (serverName.startsWith("https:")) {
				serverName = serverName.substring(6);
			} else if (serverName.startsWith("http:")) {
				serverName = serverName.substring(5);
			} else if (serverName.startsWith("file:")) {
				serverName = serverName.substring(5);				
				scheme = "file";
			} else if (serverName.startsWith("res:")) {
				serverName = serverName.substring(4);				
				scheme = "res";
			}
		}

		serverName = Strings.stripLeading(serverName, '/');

		// Anything after the first slash in the server name replaces the serverPath argument, e.g.
		// "h/api/v1" gives host "h" and serverPath "/api/v1".
		int indexOfSlash = serverName.indexOf('/');

		if (indexOfSlash > -1) {
			serverPath = serverName.substring(indexOfSlash);
			serverName = serverName.substring(0, indexOfSlash);
		}

		// A missing server path becomes "/" and a relative one gets a leading slash, so the join
		// below always starts from an absolute path.
		if (serverPath == null) serverPath = "/";

		if (!serverPath.startsWith("/")) {
			serverPath = '/' + serverPath;
		}

		CharSequence adjustedPath;
		// Joining makes exactly one slash at the seam: "/api/" + "/t" gives "/api/t", "/api" + "t"
		// gives "/api/t", "/api/" + "t" gives "/api/t", and an empty path on "/api" gives "/api/".
		if(serverPath.endsWith("/") && path != null && path.length() > 0 && path.charAt(0) == '/') {
			adjustedPath = serverPath + path.toString().substring(1);
		} else if(path == null) {
			adjustedPath = serverPath;
		} else if(!serverPath.endsWith("/") &&  (path.length() == 0 || path.charAt(0) != '/')) {
			adjustedPath = serverPath + '/' + path;
		} else {
			adjustedPath = serverPath + path;
		}

		URIBuilder builder = new URIBuilder();
		builder.setScheme(scheme);
		builder.setHost(serverName);
		builder.setPath(adjustedPath.toString());

		// Only a positive port is set, matching the zero used above for "no port".
		if (portNumber > 0) {
			builder.setPort(portNumber);
		}

		// A null query leaves the builder without parameters; a non-null list sets the parameters
		// from it.
		if (query != null) {
			builder.setParameters(query);
		}

		return builder;
	}

	/**
	 * Executes the request with the automatic cache mode; the request is released afterwards.
	 * @param request
	 * @param operation
	 * @param qr
	 * @param sql
	 */
	public final ApiResponse execute(HttpRequestBase request, OperationKind operation, QueryRequest qr		
			, String sql) {
		// Only SELECT requests make the caching stream treat the body as a query result; the cache
		// mode is AUTO.
		try {	
			return performRequest(request
					, operation
					, qr
					, operation == OperationKind.SELECT					
					, ResponseFormat.AUTO
					, sql);			
		} finally {
			// The request is released in finally, so it is closed whether performRequest returns a
			// response or throws.
			Strings.closeQuietly(request);
		}
	}
	
	/**
	 * Executes the request; the request is released afterwards.
	 * @param request
	 * @param operation
	 * @param qr
	 * @param cacheMode controls read and write access to cached
	 * @param sql
	 */
	public final ApiResponse execute(HttpRequestBase request, OperationKind operation, QueryRequest qr	
			, ResponseFormat cacheMode
			, String sql) {
		try {
			return performRequest(request
					, operation
					, qr
					, operation == OperationKind.SELECT					
					, cacheMode
					, sql);
			
		} finally {
			Strings.closeQuietly(request);
		}
	}
	
	/**
	 * Always runs as a SELECT with no QueryRequest, so no rows are parsed and the trace records
	 * offset 0, limit 0 and max rows -1.
	 */
	public final ApiResponse executeGet(HttpGet httpGet,
			ResponseFormat cacheMode,
			String sql) {
		try {
			return performRequest(httpGet
					, OperationKind.SELECT
					, null					
					, true
					, cacheMode
					, sql);
			
		} finally {
			Strings.closeQuietly(httpGet);
		}
	}
	

	/**
	 * Must be set before the first recorded or replayed exchange, because snapshotIndex
	 * initialization reads the .pxrecord file under this key.
	 */
	public final void setSessionKey(String m) {
		this.sessionKey = m;
	}

	/**
	 * Each loop pass is one attempt: fetch a response, build an ApiResponse, pick a StatusRule,
	 * then return it, throw, or sleep and retry. IOExceptions other than ConnectException skip the
	 * status step and go straight to the next attempt.
	 */
	private final ApiResponse performRequest(HttpRequestBase request, OperationKind op	
			, QueryRequest queryRequest
			, boolean select 
			, ResponseFormat cacheMode
			, String sql) {
		// Captured once before any attempt, so refreshSession can tell whether another caller
		// already reconnected since this request began.
		long connectionLastConnectTime = this.session == null ? this.lastConnectTime : this.session.getLastConnectTime();

		// Auth headers are added before the subclass hook, so beforeRequest sees the final
		// headers; both are re-applied after a RESET or REAUTHENTICATE.
		this.authenticator.addAuthHeader(this, request, op);
		beforeRequest(request, op);
		CloseableHttpResponse resp = null;
		RequestTrace trace = null;

		AsyncLogBuilder logBuilder = getLogBuilder();

		PhoenixErrors pge = getErrors();

		// A login is tried once, other operations use the configured retry count.
		int maxRetries = op == OperationKind.LOGIN 
				? 1 
						: this.properties.getInteger("wsretrycount");

		// Total time budget for all attempts. Example: wsretrycount 3 and wstimeout 30 give
		// (3+1)*30*1000 = 120000 ms, after which a retry is refused.
		long toMillis = (maxRetries + 1) * this.properties.getInteger("wstimeout") * 1000L; 
		long endTimeout = System.currentTimeMillis() + toMillis;
		long duration = 0L;
		boolean reauthenticated = false;
		// One caching stream is shared by every attempt of this call and is what recordExchange
		// later copies into the snapshot.
		CachingInputStream cis = new CachingInputStream(select);
		
		// Compressed encodings are advertised on every request; the User-Agent is added only when
		// the caller did not set one.
		request.setHeader("Accept-Encoding", "gzip,x-gzip,deflate");

		if (request.getFirstHeader("User-Agent") == null) {
			request.setHeader("User-Agent", "Example Vendor " + super.dialect.getUrl() + " Driver");  
		}

		// Holds the IOException of the latest attempt; if the loop runs out, handleFailure turns
		// it into the thrown error.
		IOException ex = null;
		int counter = 0;
		// maxRetries 0 still gives one attempt; the status handling below raises or lowers
		// maxRetries while the loop runs.
		while (counter <= maxRetries) {
			ex = null;
			// Traces and snapshots use the SQL of the current connection context when there is
			// one, otherwise the given text prefixed with "--".
			ConnectionContext ctx = ConnectionContext.current();
			String sqlTxt = ctx == null ? "--" + sql : ctx.getSqlText();
			boolean fromServer = false;  // response fetched from the server, stash it in the cache
			try {
				if (logBuilder.isLoggable(Level.FINE)) {
					logBuilder.reset();
					logRequest(logBuilder, op, request);
					logBuilder.logMessage(Level.FINE, sql);
				}

				duration = 0L;
				IOException failure = null;
				// startTime serves both for the duration and for the cache expiry check.
				long startTime = System.currentTimeMillis();
				try {
					if(this.playbackDir != null) { 
						// The first replay reads .pxrecord, later ones advance by one. With no
						// record file readRecordIndex returns 0 and writeRecord stores 0, so the
						// following call reads it back as 1.
						this.snapshotIndex = this.snapshotIndex == 0 ? this.readRecordIndex(playbackDir, this.sessionKey) : this.snapshotIndex + 1;
						File snapshot = snapshotFile(this.playbackDir, this.snapshotIndex);
						resp = new dratalix.autorestphoenix.api.core.RecordedHttpResponse(request, cis, snapshot, this.recordId);
						// The first replayed response fixes recordId for the rest of the session.
						if (this.recordId == null) {
							this.recordId = ((dratalix.autorestphoenix.api.core.RecordedHttpResponse)resp).getRecordingId();
						}
						// Progress is written after every replay so a later session with the same
						// key continues after the last snapshot used.
						this.writeRecord(this.playbackDir, this.sessionKey, this.snapshotIndex);
					} else {
						// A null or "file" scheme reads the scheme-specific part as a file name;
						// "res" strips leading slashes for a resource name; "jar" passes the whole
						// URI.
						if (request.getURI().getScheme() == null || request.getURI().getScheme().equals("file")) {
							String fname = request.getURI().getSchemeSpecificPart();
							resp = new dratalix.autorestphoenix.api.core.RecordedHttpResponse(cis, dratalix.autorestphoenix.api.core.RecordedHttpResponse.SourceKind.FILE, this, fname, cacheMode);
						} else if (request.getURI().getScheme().equals("res")) {
							String rname = request.getURI().getSchemeSpecificPart();
							rname = Strings.stripLeading(rname, '/');
							resp = new dratalix.autorestphoenix.api.core.RecordedHttpResponse(cis, dratalix.autorestphoenix.api.core.RecordedHttpResponse.SourceKind.RES, this, rname, cacheMode);
						} else if (request.getURI().getScheme().equals("jar")) {
							resp = new dratalix.autorestphoenix.api.core.RecordedHttpResponse(cis, dratalix.autorestphoenix.api.core.RecordedHttpResponse.SourceKind.JAR, this, request.getURI().toString(), cacheMode);
						} else {
							// A pinned cache returns any hit without contacting the server.
							// Returning here still runs both finally blocks, so the attempt is
							// counted and traced.
							ApiResponse hrCached = this.responseCache.find(request);
							if (hrCached != null) {
								if (this.responseCache.isPinned()) {
									return hrCached;
								}
								// without an etag a cached response is used until it expires
								if (hrCached.getEtag() == null && !hrCached.isExpired(startTime)) {
									// A hit without an ETag is reused until it expires; a hit with
									// an ETag falls through to a conditional request.
									return hrCached;
								}
							}

							// The request configuration is applied only when requestConfigFor
							// returns one, i.e. not for hosts matched by http.nonProxyHosts.
							RequestConfig config = requestConfigFor(request);
							if(config != null) { 
								request.setConfig(config);
							}							
							CloseableHttpClient client = this.getHttpClient();
							
							boolean hasEtag = false;
							// Only a cached response carrying an ETag causes If-None-Match to be
							// sent.
							if (hrCached != null && hrCached.getEtag() != null) {
								hasEtag = true;
								request.setHeader("If-None-Match", hrCached.getEtag());
							}
							
							resp = client.execute (request, cis, null);

							// A 304 to a conditional request means the cached response is still
							// current; the exchange is recorded and the cached one is returned.
							if(hasEtag && resp.getStatusLine().getStatusCode() == 304) {
								// 304 Not Modified, we know nothing has changed with the data
								recordExchange(request
										, op
										, sqlTxt 
										, ctx
										, startTime
										, resp
										, cis
										, this.getRequestTraces() == null);
								return hrCached;
							} 
							// Only responses that came from a server here are stashed in the cache
							// after mapping.
							fromServer = true;
						}
					}
					// Records file, resource, jar, playback and network responses alike; it
					// returns at once unless debugrecord is set. The Authorization header is kept
					// in snapshots only when tracing is on.
					recordExchange(request
							, op
							, sqlTxt 
							, ctx
							, startTime
							, resp
							, cis
							, this.getRequestTraces() == null);
				} catch (ConnectException ce1) {
					// A ConnectException is not rethrown: the attempt continues with no response,
					// so the status rule is looked up for a null ApiResponse.
					failure = ce1;
				} catch (IOException ioe1) {
					failure = ioe1;
					// Other I/O errors are rethrown to the outer catch, which ends this attempt
					// without a status lookup or delay.
					throw ioe1;
				} finally {
					// Runs for every attempt, including early returns and failures, so the connect
					// count rises once per attempt.
					setConnectCount(getConnectCount() + 1);
					duration = System.currentTimeMillis() - startTime;
					if (this.requestTraces != null) {
						// Paged queries are traced with offset 0 and limit 1; other queries use
						// their paging values; requests without a QueryRequest use 0, 0 and -1.
						if(queryRequest != null && queryRequest.getQuery().isPaged()) {
							trace = new RequestTrace(sqlTxt
									, request
									, resp
									, duration
									, 0
									, 1
									, queryRequest.getMaxRows());	
						} else 	if (queryRequest != null) {
							trace = new RequestTrace(sqlTxt
									, request
									, resp
									, duration
									, queryRequest.getPaging().getOffset()
									, queryRequest.getPaging().getLimit()
									, queryRequest.getMaxRows());
						} else {
							trace = new RequestTrace(sqlTxt
									, request
									, resp
									, duration
									, 0
									, 0
									, -1);
						}
						if (failure != null) {
							trace.setError(failure);
						}

						// Guards concurrent requests on this connection that add to the same trace
						// list.
						synchronized(this.requestTraces) {
							this.requestTraces.add(trace);
						}
					}
				}

				if (logBuilder.isLoggable(Level.FINE)) {
					logBuilder.reset();
					logResponse(logBuilder, op, resp, failure);
					logBuilder.logMessage(Level.FINE, sql);
				}

				// Called once per attempt, which increments the auto-commit-off tally and, without
				// a session, connectCount as well.
				setAutoCommit(false);

				ApiResponse hr = null;
				try {	
					if (resp != null) {
						// With no response, hr stays null and the status lookup below decides what
						// a missing response means.
						hr = new ApiResponse (this, request, resp, cis, duration, cacheMode);							
						// Only network responses are stashed; cached, file, resource and replayed
						// ones are not written back.
						if (fromServer) {
							this.responseCache.stash(op, request, hr);
						}
						if (trace != null) {
							trace.setKind(hr.getFormat());
							trace.setContentType(hr.getContentType());
						}
					} // else there is no response
				} catch (ConnectException ce1) {
					// no response to map
				} catch (IOException ieo) {					
					// handleFailure logs the failure and throws the matching error for an
					// IOException, so mapping failures are not retried.
					handleFailure(request.getURI().toString(), ieo, duration);
					throw getErrors().socketError(ieo, "I/O Error in mapping response", "[uri=" + request.getURI().toString() + ']', false);
				}

				// The QueryRequest keeps the latest mapped response, so each retry overwrites the
				// previous one.
				if (queryRequest != null && hr != null) {
					queryRequest.setResponse(hr);
				}

				// process the response to determine a "next step"
				HashMap<Integer, List<StatusRule>> statusMapping = null;
				// Status rules from the metadata source take precedence; the dialect's mapping is
				// the fallback when there is no metadata or it has no rules.
				if (this.getMetadataLocal() != null) {
					ZephyrMetadata md = (ZephyrMetadata) this.getMetadataLocal().getSource();
					if (md != null) {
						statusMapping = md.getActions();
					}
				}

				if (statusMapping == null) {
					statusMapping = super.dialect.getStatusMapping();
				}
				// The rule is chosen from operation and response, which is null after a
				// ConnectException or a mapping ConnectException.
				StatusRule sr = super.dialect.lookupResult(statusMapping, op, hr);
				long delay = -1L;
				boolean doRetry = false;
				ResponseStatus rs = sr.getStatus();
				// A login asking for reauthentication is treated as a failure rather than
				// triggering another refresh.
				if (op == OperationKind.LOGIN && rs == ResponseStatus.REAUTHENTICATE) {
					rs = ResponseStatus.FAIL;
				}
				// GOODBYE requests are accepted whatever status comes back.
				if (op == OperationKind.GOODBYE) {
					rs = ResponseStatus.OK;
				}
				switch(rs) {
				case OK:					
					// Setting maxRetries to 0 has no effect on looping here, since OK leads to a
					// return below, but it documents that no further attempt follows.
					maxRetries = 0;
					break;
				case ZERO_ROWS:
					// ZERO_ROWS is not OK, so the parsing block below is skipped and the reported
					// row count is 0.
					hr.markZeroRows();
					maxRetries = 0;
					break;
				case RETRY_AFTER:
					doRetry = true;
					// The delay comes from the response's retry-after value; with no response a
					// delay of 1 is used.
					delay = hr == null ? 1L : hr.getRetryAfter();
					break;
				case RETRY_ONCE:
					// Retries only on the first attempt and limits the loop to that single extra
					// pass; a second RETRY_ONCE throws.
					if (counter == 0) {
						maxRetries = 1;
						doRetry = true;
						delay = hr == null ? 1L : hr.getRetryAfter();
						break;
					}
					throw buildError(op, sr, hr, null, request, sql, queryRequest != null && queryRequest.getQuery().isPaged());
				case RETRY_GOOGLE: // exponential backoff with jitter, at most 5 retries
					doRetry = true;
					// Delay is 1000*(2^counter + random) ms: 1000–2000 ms on the first attempt,
					// 8000–9000 ms on the fourth. maxRetries is capped at 5.
					delay = (long) (1000.0 * (Math.pow(2.0,  counter) + Math.random()));
					if (maxRetries > 5) maxRetries = 5;
					break;
				case RETRY_AWS:
					// exponential backoff capped at 5 minutes
					doRetry = true;
					// Delay is 100*2^counter ms: 100, 200, 400 and so on; from counter 12 (409600
					// ms) it is held at the 300000 ms cap.
					delay = (long) (100.0 * Math.pow(2.0,  counter));
					if (delay > (5L * 60L * 1000L)) {
						delay = 5L * 60L * 1000L;  
					}
					break;		
				case RETRY_FIXED:
					doRetry = true;
					// The fixed delay comes from the metadata source, or 1000 ms when there is
					// none.
					delay = this.getMetadataLocal() != null && this.getMetadataLocal().getSource() != null
							? ((ZephyrMetadata) this.getMetadataLocal().getSource()).getDelay()
							: 1000L;
					break;
				case RESET:
					// Reconnects without new credentials; for a login no retry follows, and the
					// response is returned after the refresh with a row count of 0.
					refreshSession(connectionLastConnectTime, false);
					if (op == OperationKind.LOGIN) {
						doRetry = false;
						break;
					}
					// Headers are rebuilt so the retried request carries the refreshed
					// authentication.
					this.authenticator.addAuthHeader(this, request, op);
					this.beforeRequest(request, op);
					doRetry = true;
					break;
				case REAUTHENTICATE:
					// Reauthentication is tried once per call; a second REAUTHENTICATE status
					// throws.
					if (reauthenticated) {
						// the prior authentication attempt did not resolve the problem, this time we fail
						throw buildError(op, sr, hr, null, request, sql, queryRequest != null && queryRequest.getQuery().isPaged());
					}
					reauthenticated = true;
					refreshSession(connectionLastConnectTime, true);
					if (op == OperationKind.LOGIN) {
						doRetry = false;
						break;
					}
					this.authenticator.addAuthHeader(this, request, op);
					this.beforeRequest(request, op);
					doRetry = true;
					// Ensures one retry happens after reauthenticating even when wsretrycount is
					// 0.
					if (counter == 0 && maxRetries == 0) {
						maxRetries = 1;
					}
					break;
				default:
					if (failure != null && !(failure instanceof IOException)) {
						failure = new IOException(failure); // make it IOE for buildError delegate
					}
					// Any other status fails the call; after a ConnectException that exception is
					// passed through so the error reports it.
					throw buildError(op, sr, hr, (IOException)failure, request, sql, queryRequest != null && queryRequest.getQuery().isPaged());
				}
				if (doRetry) {
					// A retry is refused once the total budget computed before the loop has
					// passed.
					if (System.currentTimeMillis() > endTimeout) {
						throw pge.createError((Exception) null, "No valid response after maximum retries and maximum wait time has been exceeded.");
					}
					if (delay > 0) {
						long now = System.currentTimeMillis();
						// The sleep is cut short at the budget end: with 500 ms left and a 2000 ms
						// delay it sleeps 500 ms.
						if ((now + delay) > endTimeout) {
							// truncate the delay to the end of our wait period
							delay = Math.max(0, endTimeout - now);
						}
					}
					if (delay > 0) {
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							// The interrupt flag is restored before the call is aborted, so the
							// caller's thread still sees the interruption.
							Thread.currentThread().interrupt();
							throw pge.createError((Exception) null, "No valid response and retry has been aborted.");
						}
					}
					// continue still runs the outer finally, which closes the response and
					// increments counter.
					continue;
				}

				// A row count of 1 is set first and replaced below once the real count is known.
				if (trace != null) {
					trace.setRowCount(1);
				}
				int rows = 0;
				// Only OK responses are parsed, and only once per QueryRequest, as isParsed
				// prevents parsing again.
				if (sr.getStatus() == ResponseStatus.OK) {
					rows = 1;
					if (queryRequest != null && !queryRequest.isParsed()) {
						int parsed = 0;
						// The response format picks the parser; JSON and XML also look for a
						// next-page header named by the query's owner node.
						switch (hr.getFormat()) {
						case CSV:
							parsed = ResponseParser.parse((ZephyrConnection) this, queryRequest, hr);
							break;
						case JSON:
						case XML: {
							parsed = ResponseParser.parse((ZephyrConnection) this, queryRequest, hr, resp);
							// When the header is present its unquoted value becomes the next page
							// marker; a missing header leaves the marker unchanged.
							String pageKey = queryRequest.getQuery().getOwnerNode().getNextPageKey();
							if (pageKey != null) {
								String pageValue = Strings.findValue(hr.getHeaders(), pageKey);
								if (pageValue != null) {
									queryRequest.setNextPage(Strings.unquote(pageValue));
								}
							}
							break;
						}
						case TEXT:
							parsed = ResponseParser.parse((ZephyrConnection) this, queryRequest, hr, resp);
							break;
						// EMPTY and MAP bodies are not parsed, so parsed stays 0.
						case EMPTY:
						case MAP:
							break;
						default:
							// Other formats rethrow the error stored on the response, or fail with
							// a RuntimeException naming the format.
							if (hr.getError() != null) {
								throw hr.getError();
							}
							throw new RuntimeException(hr.getFormat() + " responses not handled at this time");
						}
						queryRequest.setRowsRead(parsed);
						// The reported count is the size of the request's row list, not the value
						// returned by the parser.
						rows = queryRequest.getRows().size();
					}
				}
				if (trace != null) {
					trace.setRowCount(rows);
				}
				// Only SELECT operations add their rows to the record count.
				if (rows > 0 && op == OperationKind.SELECT) {
					setRecordCount(getRecordCount() + rows);
				}
				return hr;
			} catch (ConnectException ce1) {
				// I/O failures from the attempt land here; ex is set, the loop goes on without any
				// delay, and the status rules are not consulted.
				ex = ce1;
			} catch (SocketTimeoutException ste) {
				ex = ste;
			} catch (IOException ioe1) {
				ex = ioe1;
			} finally {
				// Runs on every attempt and on every return or throw: the authenticator sees the
				// response (possibly null), the subclass hook runs only when no I/O error
				// occurred, and the response is closed.
				this.authenticator.handleResponse(resp, op);
				if (ex == null) {
					afterResponse(resp, op);
				}
				Strings.closeQuietly(resp);
				counter++;
			} 
		}

		// Reached when the attempts are used up; handleFailure throws for the last I/O error,
		// otherwise the generic error below is thrown.
		if (ex != null) {
			handleFailure(request.getURI().toString(), ex, duration);
		}

		throw pge.createError((Exception) null, "No valid response after maximum retries has been exceeded.");
	}

	/**
	 * Snapshot names are "snapshot." followed by the index as formatted by NumberFormatter with
	 * the arguments 10 and 5.
	 */
	private static File snapshotFile(File baseDir, int index) {
		return new File(baseDir, "snapshot." + dratalix.autorestphoenix.api.type.NumberFormatter.format(index, 10, 5));
	}

	/**
	 * Rewrites the whole .pxrecord file with a length-prefixed key followed by the index, so only
	 * the latest position is kept.
	 */
	protected void writeRecord(File recordDir, String sessionKey, int index) throws IOException {
		// .pxrecord
		//recordId     number of bytes (4-byte integer), then the bytes
		//index        4-byte integer
		File recordFile = new File(recordDir, recordFileName);
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(recordFile));
		try {
			// String.valueOf turns a null key into "null", and readRecordIndex compares the same
			// way, so the two stay consistent.
			byte [] bytes = String.valueOf(sessionKey).getBytes(Strings.CHARSET);
			dos.writeInt(bytes.length);
			dos.write(bytes);
			dos.writeInt(index);
		} finally {
			Strings.closeQuietly(dos);
		}
	}

	/**
	 * Returns the index after the stored one for a matching key. Example: a file holding key "abc"
	 * and index 7 gives 8 for "abc" and 0 for any other key.
	 */
	protected int readRecordIndex(File recordDir, String sessionKey) throws IOException {
		int firstIndex = 0;
		// .pxrecord
		//recordId     number of bytes (4-byte integer), then the bytes
		//index        4-byte integer
		File recordFile = new File(recordDir, recordFileName);
		// A missing file, a file too short for the length, a key shorter than announced or a
		// different key all give 0, i.e. start from the beginning.
		if (!recordFile.exists()) {
			return firstIndex;
		}
		DataInputStream dis = new DataInputStream(new FileInputStream(recordFile));
		try {
			int len;
			try {
				len = dis.readInt();
			} catch (EOFException eof) {
				return firstIndex;						
			}
			byte [] bytes = new byte[len];
			// A single read is used, so a read that returns fewer bytes than the stored length
			// counts as no record.
			if (dis.read(bytes) < len) {
				return firstIndex;
			}
			String recId = new String(bytes,Strings.CHARSET);
			// Both sides use String.valueOf, so a null key matches a stored "null".
			if (!String.valueOf(sessionKey).equals(recId)) {
				return firstIndex;
			}
			try {
				int index = dis.readInt();
				// A key with no index after it leaves 0; otherwise numbering resumes one past the
				// stored index.
				firstIndex = index + 1;
			} catch (EOFException eof2) {
				// no index
			}
		} finally {
			Strings.closeQuietly(dis);
		}
		return firstIndex;
	}

	/**
	 * Synchronized check-then-reconnect: it acts only when the connect time still equals the
	 * caller's snapshot, so when several requests fail together only the first reconnects and the
	 * others just retry.
	 */
	private final synchronized void refreshSession(long expectedLastConnectTime, boolean credentialsChanged) {
		if (this.session == null) {
			// session manager not yet assigned
			if (expectedLastConnectTime == this.lastConnectTime) {
				// Without a session, credential changes use reauthenticate and other resets run
				// the full connect().
				if (credentialsChanged) {
					reauthenticate();
				} else {
					connect();
				}
				this.lastConnectTime = System.currentTimeMillis();
			}
		} else if (expectedLastConnectTime == this.session.getLastConnectTime()) {
			// With a session the authenticator is refreshed or re-prepared, and the session is
			// notified of the reopen.
			if (credentialsChanged) {
				this.authenticator.refresh(this);
			} else {
				this.authenticator.prepare(this);
			}
			// The local connect time is then taken from the session so later comparisons in this
			// class see the new value.
			this.session.onOpen(this);
			this.lastConnectTime = this.session.getConnectTime();
		}		
	}

	/**
	 * A single place to inspect all the various error status responses and come up
	 * with a nice error a user can actual do something about.
	 *
	 * @param action
	 * @param sr
	 * @param hr
	 * @param ex
	 * @param req
	 * @param location
	 * @param noSync
	 * @return
	 */
	private final PhoenixException buildError(OperationKind action, StatusRule sr
			, ApiResponse hr
			, IOException ex
			, HttpRequestBase req
			, String location
			, boolean noSync) {
		// Without a response the error comes from the connection failure; with one it is built
		// from the HTTP status.
		PhoenixException result = null;
		if (hr == null) {
			// connection failures just report this way
			result = buildConnectError(sr, ex);
		} else {
			result = buildStatusError(action, sr, hr, req, location, noSync);
		}

		// The failure is logged at CONFIG before being returned; the caller throws it.
		if (result != null) {
			AsyncLogBuilder lb = getLogBuilder();
			if (lb.isLoggable(Level.CONFIG)) {
				lb.reset();
				lb.addString("operation", action.toString());
				lb.addString("action", sr.toString());
				lb.addString("method", req.getMethod());
				lb.addString("uri", req.getURI().toString());
				// The noSync argument is logged under the key "identity".
				lb.addBoolean("identity", noSync);

				if (hr == null) {
					lb.addString("error", "ConnectException");
				} else {
					lb.addField("status", hr.getStatusCode());
				}
				if (location != null) lb.addString("location", location);
				lb.addString("exception", result.getMessage());
				lb.logMessage(Level.CONFIG, "doREST");
			}

		}

		return result;
	}

	private final void logRequest(AsyncLogBuilder lb, OperationKind op, HttpRequestBase req) {
		lb.addString("Operation", op.toString());
		// The request method is used as the key and the URI as the value, followed by the masked
		// headers.
		lb.addString(req.getMethod(), req.getURI().toString());

		Header [] hs = req.getAllHeaders();
		logHeaders(lb, hs);
	}

	private final void logResponse(AsyncLogBuilder lb, OperationKind op, HttpResponse res, Exception ex) {
		lb.addString("Operation", op.toString());
		// With no response only the exception class and message are logged, if an exception was
		// given.
		if (res == null) {
			if (ex != null) {
				lb.addString(ex.getClass().getName(), ex.getMessage());
			}
		} else {
			StatusLine sl = res.getStatusLine();
			lb.beginObject("StatusLine");
			lb.addField("status", sl.getStatusCode());
			lb.addString("reason", sl.getReasonPhrase());
			lb.addString("protocol", sl.getProtocolVersion().toString());
			lb.endObject();
			Header [] hs = res.getAllHeaders();
			logHeaders(lb, hs);
		}
	}

	private final void logHeaders(AsyncLogBuilder lb, Header [] hs) {
		// Nothing is logged for a header-less message, not even an empty Headers object.
		if (hs.length == 0) return;

		lb.beginObject("Headers");

		for (int i = 0; i < hs.length; i++) {
			String val = hs[i].getValue();
			if (val == null) {
				lb.appendAll("[", hs[i].getName(), "]");
			} else {
				// Authorization values are hidden but keep their scheme word, so "Bearer abc" is
				// logged as "Bearer XXXXXXXXXX"; headers without a value are logged as the
				// bracketed name.
				if ("authorization".equalsIgnoreCase(hs[i].getName()) ) {
					if (val.startsWith("Basic ")) {
						val = "Basic XXXXXXXXXX";
					} else if (val.startsWith("Bearer ")) {
						val = "Bearer XXXXXXXXXX";
					} else {
						val = "XXXXXXXXXX";
					}							
				}
				lb.addString(hs[i].getName(), val);
			}
		}

		lb.endObject();
	}

	/**
	 * Logs a failed request and throws the matching error, if there is an exception.
	 *
	 * @param uri
	 * @param ex
	 * @param duration
	 */
	public void handleFailure(String uri, Exception ex, long duration) {
		// The stack trace is captured as text so it can go into one structured log field.
		String debugInfo = "";
		
		if (ex != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			debugInfo = "[exception=" + sw.toString() + "]";
		}
		// Failures with an exception log at CONFIG; a call with none logs at FINE and returns
		// normally.
		Level level = ex == null ? Level.FINE : Level.CONFIG;

		if (getLogBuilder().isLoggable(level)) {
			getLogBuilder().reset()
			.addString("uri", uri)
			.addString("e", debugInfo)
			.addField("duration", duration)
			.logMessage(level, "PhoenixSession.doREST");
		}

		// JSON parsing errors and IllegalStateException become a general error naming the URI; the
		// JSON exceptions are IOExceptions but are matched first, so they are not reported as
		// socket errors.
		if (ex instanceof JsonMappingException
				|| ex instanceof JsonParseException
				|| ex instanceof IllegalStateException
				) {	
			throw getErrors().createError(ex, uri);
		}

		// Other IOExceptions become socket errors, and any other exception becomes a general
		// error.
		if (ex instanceof IOException) {
			throw getErrors().socketError((IOException)ex, ex.getMessage(), "[uri=" + uri + ']', false);						
		} else if (ex != null) {
			throw getErrors().createError(ex);
		}
	}

	/**
	 * Builds the error for a response whose status was not accepted, using the message
	 * of the status result.
	 *
	 * @param action
	 * @param sr
	 * @param hr
	 * @param req
	 * @param location
	 * @param noSync
	 * @return
	 */
	public PhoenixException buildStatusError(OperationKind action, StatusRule sr, ApiResponse hr
			, HttpRequestBase req
			, String location
			, boolean noSync) {

		// The message comes from the status rule given the response; the HTTP error is built from
		// request, response and that message.
		String errMsg = sr.getMessage(hr);
		PhoenixErrors pge = getErrors();
		return pge.httpError(req, hr, errMsg);				
	}

	private final PhoenixException buildConnectError (StatusRule sr, IOException ce) {
		// A rule message takes precedence; otherwise the exception's own message is used.
		String errMsg = sr.getMessage(null);
		return PhoenixErrors.ioError(ce, (errMsg == null ? ce.getMessage() : errMsg));
	}

	/**
	 * A derived class can process the headers before the request is made.
	 *
	 * @param req
	 * @param action
	 */
	public void beforeRequest(HttpRequestBase req, OperationKind action) {
		// no derived implementation
	}

	/**
	 * Dual of {@link #beforeRequest(HttpRequestBase, OperationKind)}.
	 *
	 * @param req
	 * @param action
	 */
	public void afterResponse(CloseableHttpResponse req, OperationKind action) {
		// no derived implementation
	}

	public ActiveSession getActiveSession() {
		return this.session;
	}

	public AuthMethod getAuthenticator() {
		return this.authenticator;
	}

	public String resolveValues(String [] names) {
		// Names are resolved against the connection properties together with the current metadata
		// source, or with null when there is no metadata.
		ZephyrMetadata md = getMetadataLocal() == null ? null : (ZephyrMetadata) getMetadataLocal().getSource();
		return this.properties.resolve(names, md);
	}

	public String resolveValue(String name) {
		ZephyrMetadata md = getMetadataLocal() == null ? null : (ZephyrMetadata) getMetadataLocal().getSource();
		return this.properties.resolve(name, md);
	}

	/**
	 * @return null by default.
	 */
	public ColumnResolver getExecutionContext() {
		return null;
	}

	/**
	 * Whether the connection manager uses the "jdbc:" protocol.
	 *
	 * @return
	 */
	public boolean isJdbc() {
		ConnectionManager cm = super.item.getSession();

		// Returns false when there is no connection manager instead of failing.
		return cm != null && "jdbc:".equals(cm.getProtocol());
	}

	public FileAccess getJdbcDriver() {
		// Requires a connection manager on the item; there is no null check here.
		return super.item.getSession().files();
	}

	private final void recordExchange(HttpRequestBase req
			, OperationKind op
			, String sql
			, ConnectionContext ctx
			, long start
			, CloseableHttpResponse resp
			, CachingInputStream cis
			, boolean maskAuth
			) throws IOException {

		// Writes one snapshot per exchange: a header line, the request line, comment lines,
		// request headers, an optional length-prefixed body, a blank line, then the status line,
		// response headers, a blank line and the response bytes.
		if (this.recordDir == null) return;


		// On the first recorded exchange the key is the session key or a fresh UUID, and numbering
		// resumes from .pxrecord for that key.
		if (this.snapshotIndex == 0) {
			this.recordId = this.sessionKey != null ? this.sessionKey : UUID.randomUUID().toString();
			this.snapshotIndex = this.readRecordIndex(this.recordDir, this.recordId);
		}

		StringBuilder sb = new StringBuilder();
		sb.append(this.recordId);
		sb.append(' ');
		// The time stamp carries milliseconds and the zone offset, and the header line ends with
		// the number 2.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		sb.append(sdf.format(new Date(System.currentTimeMillis())));
		sb.append(" 2\r\n");

		sb.append(req.getMethod()).append(' ').append(req.getURI().toString()).append("\r\n");

		sb.append("# Operation=").append(op).append("\r\n");
		sb.append("# Duration=").append(DurationFormatter.format(System.currentTimeMillis() - start)).append("\r\n");
		// The SQL line appears only when the connection context has SQL text; line breaks are
		// replaced by spaces to keep it on one line.
		if (ctx != null && !Strings.isBlank(ctx.getSqlText())) {
			// output the SQL this corresponds to
			sb.append("# SQL=").append(sql.replaceAll("[\r\n]", " ")).append("\r\n");
		}
		Header [] hs = req.getAllHeaders();
		for (Header h : hs) {
			// When tracing is off the Authorization header is left out of the snapshot entirely.
			if (maskAuth && h.getName().equalsIgnoreCase("Authorization")) continue;
			sb.append(h.getName()).append('=');
			if (h.getValue() != null) {
				sb.append(h.getValue());
			}
			sb.append("\r\n");
		}

		// Only requests that can carry an entity have a body written, preceded by its byte length.
		if (req instanceof HttpEntityEnclosingRequestBase) {
			HttpEntityEnclosingRequestBase reqe =(HttpEntityEnclosingRequestBase) req;
			if (reqe != null) {	
				if (reqe.getEntity() != null) {
					InputStream stream = reqe.getEntity().getContent();
					byte [] bytes = Strings.readBytes(stream, null);
					stream.close();
					if (bytes.length > 0) {
						// Each byte maps to the char of the same value, and the snapshot is
						// encoded as ISO-8859-1, so the body bytes reach the file unchanged.
						char [] body = new char[bytes.length];
						for (int i = 0; i < bytes.length; i++) {
							body[i] = (char) (bytes[i] & 0xff);
						}
						sb.append(bytes.length).append("\r\n");
						sb.append(body).append("\r\n");
					}
				}
			}
		}
		sb.append("\r\n");

		// The response section starts with the status code, protocol version and reason phrase on
		// one line.
		sb.append(resp.getStatusLine().getStatusCode()).append(' ');
		sb.append(resp.getStatusLine().getProtocolVersion()).append(' ');
		sb.append(resp.getStatusLine().getReasonPhrase()).append("\r\n");
		hs = resp.getAllHeaders();
		for (Header h : hs) {
			sb.append(h.getName()).append('=');
			if (h.getValue() != null) {
				sb.append(h.getValue());
			}
			sb.append("\r\n");
		}

		sb.append("\r\n");

		// The file for the current index is overwritten if it already exists.
		File snapshotFile = snapshotFile(this.recordDir, snapshotIndex);

		try (FileOutputStream fos = new FileOutputStream(snapshotFile)) {
			fos.write(sb.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));

			// After the text headers the cached response body is appended in full.
			fos.write(cis.readPrefix(-1)); // whole stream
		}

		// .pxrecord is updated before the index advances, so it names the last snapshot written.
		writeRecord(this.recordDir, this.recordId, this.snapshotIndex);

		this.snapshotIndex++;
	}
	
	public URL getResourceUrl(String name) {
		// Resolves through the static lookup using this session's dialect and log builder.
		return findResourceUrl(super.dialect, super.logBuilder, name);
	}
	
	public InputStream getResourceStream(String name) {
		return findResourceStream(super.dialect, super.logBuilder, name);
	}

	/**
	 * Lookup of a resource name for this driver: the driver class first, then the
	 * context class loader of the current thread, then this class.
	 *
	 * @param name
	 * @return null if not found
	 */
	public static URL findResourceUrl(JdbcDialect dialect, AsyncLogBuilder logger, String name) {	
		// without a dialect or logger, try the current connection context
		if (dialect == null || logger == null) {
			// Static callers may pass null; the current connection context then supplies the first
			// connection's dialect and its log builder.
			ConnectionContext ctx = ConnectionContext.current();
			if (ctx != null) {
				if (dialect == null) {
					dialect = (JdbcDialect) ctx.connections.get(0).getDialect();
				}
				if (logger == null) {
					logger = ctx.getLogBuilder();
				}
			}
		}

		URL ret = null;
		// The name is normalized to an absolute resource path first, e.g. "res:data\x.json"
		// becomes "/data/x.json".
		name = toResourcePath(name);
		Class<?> causingClass = null;
		if (dialect != null) {
			// The driver class registered for the dialect URL is tried first, so a driver's own
			// resources take precedence.
			causingClass = MetaDatabase.lookupDriverClass(dialect.getUrl());
		}

		if (causingClass != null) {
			ret = causingClass.getResource(name);
			if (logger != null && logger.isFine()) {
				logger.reset().addString("context", causingClass.toString())
				.addString("loader", causingClass.getClassLoader().toString())
				.addString("name", name);
				if (ret != null) {
					logger.addString("url", ret.toString());
				}
				logger.logMessage(Level.FINE, "PhoenixSession.getResourceURL");
			}
		}
		// Next the thread's context class loader is tried with the same normalized name.
		if (ret == null) {
			ret = Thread.currentThread().getContextClassLoader().getResource(name);	
			if (logger != null && logger.isFine()) {
				logger.reset().addString("context", "<current thread>")
				.addString("loader", Thread.currentThread().getContextClassLoader().toString())
				.addString("name", name);
				if (ret != null) {
					logger.addString("url", ret.toString());
				}
				logger.logMessage(Level.FINE, "PhoenixSession.getResourceURL");
			}
			if (ret == null) {
				// The last fallback is this class's own loader; null is returned when all three
				// miss.
				ret = AbstractSession.class.getResource(name);
				if (logger != null && logger.isFine()) {
					logger.reset().addString("context", AbstractSession.class.toString())
					.addString("loader", AbstractSession.class.getClassLoader().toString())
					.addString("name", name);
					if (ret != null) {
						logger.addString("url", ret.toString());
					}

					logger.logMessage(Level.FINE, "PhoenixSession.getResourceURL");
				}
			}
		}

		return ret;
	}


	/**
	 * Same three-step lookup and logging as findResourceUrl, returning an open stream that the
	 * caller must close.
	 */
	public static InputStream findResourceStream(JdbcDialect dialect, AsyncLogBuilder logger, String name) {	

		// without a dialect or logger, try the current connection context
		if (dialect == null || logger == null) {
			ConnectionContext ctx = ConnectionContext.current();
			if (ctx != null) {
				if (dialect == null) {
					dialect = (JdbcDialect) ctx.connections.get(0).getDialect();
				}
				if (logger == null) {
					logger = ctx.getLogBuilder();
				}
			}
		}
		InputStream ret = null;
		// The stream lookup uses the same normalized name, so URL and stream lookups find the same
		// resource.
		name = toResourcePath(name);
		Class<?> causingClass = null;
		if (dialect != null) {
			causingClass = MetaDatabase.lookupDriverClass(dialect.getUrl());
		}

		// The driver class is tried first; the log records the stream's class and hash instead of
		// a URL.
		if (causingClass != null) {			
			ret = causingClass.getResourceAsStream(name);
			if (logger != null && logger.isFine()) {
				logger.reset().addString("context", causingClass.toString())
				.addString("loader", causingClass.getClassLoader().toString())
				.addString("name", name);
				if (ret != null) {
					logger.addString("is", ret.getClass().getName() + '@' + ret.hashCode());
				}
				logger.logMessage(Level.FINE, "PhoenixSession.getResourceStream");
			}
		}

		if (ret == null) {
			ret = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);	
			if (logger != null && logger.isFine()) {
				logger.reset().addString("context", "<current thread>")
				.addString("loader", Thread.currentThread().getContextClassLoader().toString())
				.addString("name", name);
				if (ret != null) {
					logger.addString("is", ret.getClass().getName() + '@' + ret.hashCode());
				}
				logger.logMessage(Level.FINE, "PhoenixSession.getResourceStream");
			}
			if (ret == null) {
				ret = AbstractSession.class.getResourceAsStream(name);
				if (logger != null && logger.isFine()) {
					logger.reset().addString("context", AbstractSession.class.toString())
					.addString("loader", AbstractSession.class.getClassLoader().toString())
					.addString("name", name);
					if (ret != null) {
						logger.addString("is", ret.getClass().getName() + '@' + ret.hashCode());
					}

					logger.logMessage(Level.FINE, "PhoenixSession.getResourceStream");
				}
			}
		}

		return ret;
	}

	private static String toResourcePath(String name) {
		// The buffer has one extra char for the leading '/', and the output can never be longer
		// than the input plus that slash.
		char [] tmp = new char[name.length() + 1];
		tmp[0] = '/';
		int wp = 1;
		int rp = 0;
		int lx = name.length();

		// skip a "res:" prefix and any leading separators
		if (name.startsWith("res:")) {
			// A "res:" prefix is skipped; any leading '/' or '\' after it is also skipped, so
			// there is exactly one leading slash.
			rp = 4;
		}

		// Mixed separators such as "\\/a" are all skipped here, so "res:\\/a" yields "/a".
		while (rp < lx && (name.charAt(rp) == '/' || name.charAt(rp)=='\\')) {
			rp++;
		}

		// Backslashes inside the name become forward slashes, as class-loader lookups expect.
		while(rp < lx) {
			char c = name.charAt(rp++);
			if (c =='\\') {
				c = '/';
			}
			tmp[wp++] = c;
		}
		
		// An empty name, or one made only of "res:" and separators, yields "/".
		return new String(tmp, 0, wp);
	}

}
