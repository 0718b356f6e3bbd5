package dratalix.autorestphoenix.api;

import dratalix.autorestphoenix.api.auth.AuthMethod;

/**
 * The live session a dialect's factory opens for a connection. It keeps the connection's
 * statement, commit and record counters while it is open, and runs the page requests of query
 * results (processRequest).
 */
public abstract class ActiveSession {

	private final AbstractSession connection;
	private boolean autoCommit = true;
	private int connectCount;
	private long recordCount;
	private int activeCount;
	private int pendingCount;
	private int commitCount;
	private long connectTime;
	private long lastConnectTime;

	protected ActiveSession(AbstractSession connection) {
		this.connection = connection;
	}

	/**
	 * The dialect of the connection the session was opened for.
	 */
	public JdbcDialect getConnection() {
		return this.connection.getDialect();
	}

	/**
	 * Opens the session for the connection: counts the connect and records its time.
	 */
	public void open(AbstractSession connection) {
		this.connectCount++;
		this.lastConnectTime = this.connectTime;
		this.connectTime = System.currentTimeMillis();
	}

	public void close(AbstractSession connection) {
		this.activeCount = 0;
		this.pendingCount = 0;
	}

	/**
	 * Called when the connection is opened or opened again after a refresh.
	 */
	public void onOpen(AbstractSession connection) {
		this.lastConnectTime = this.connectTime;
		this.connectTime = System.currentTimeMillis();
	}

	public void onClose(AbstractSession connection) {
		this.activeCount = 0;
	}

	/**
	 * Runs the request of a query result page and fills the page. Sessions that serve no query
	 * results do not support it.
	 */
	public TypeInfo processRequest(AbstractSession connection, Tagged request) {
		throw PhoenixErrors.unsupported("query results");
	}

	/**
	 * An authenticator that replaces the configured one, or null to keep that one.
	 */
	public AuthMethod getAuthenticator() {
		return null;
	}

	public long getConnectTime() {
		return this.connectTime;
	}

	public long getLastConnectTime() {
		return this.lastConnectTime;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public boolean getAutoCommit() {
		return this.autoCommit;
	}

	public int getConnectCount() {
		return this.connectCount;
	}

	public void setConnectCount(int count) {
		this.connectCount = count;
	}

	public long getRecordCount() {
		return this.recordCount;
	}

	public void addRecords(int count) {
		this.recordCount += count;
	}

	public void setRecordCount(long count) {
		this.recordCount = count;
	}

	public int getActiveCount() {
		return this.activeCount;
	}

	public void openStatement() {
		this.activeCount++;
	}

	public void closeStatement() {
		this.activeCount--;
	}

	public void setActiveCount(int count) {
		this.activeCount = count;
	}

	public int getPendingCount() {
		return this.pendingCount;
	}

	public void addPending() {
		this.pendingCount++;
	}

	public void removePending() {
		this.pendingCount--;
	}

	public void setPendingCount(int count) {
		this.pendingCount = count;
	}

	public int getCommitCount() {
		return this.commitCount;
	}

	public void incrementCommits() {
		this.commitCount++;
	}

	public void decrementCommits() {
		this.commitCount--;
	}

	public void setCommitCount(int count) {
		this.commitCount = count;
	}
}
