package dratalix.autorestphoenix.api;

/**
 * The session factory of a dialect (JdbcDialect.getFormatter): it opens the active session of a
 * connection when the connection connects, and closes it when it disconnects.
 */
public abstract class ResultFormatter {

	public ActiveSession open(AbstractSession connection) {
		return createSession(connection);
	}

	public void close(AbstractSession connection) {
		ActiveSession session = connection.getActiveSession();
		if (session != null) session.close(connection);
		finishEntry(connection);
	}

	/**
	 * A new active session for the connection, ready for use.
	 */
	protected abstract ActiveSession createSession(AbstractSession connection);

	/**
	 * Called when the session of a connection has been closed.
	 */
	protected abstract void finishEntry(AbstractSession connection);
}
