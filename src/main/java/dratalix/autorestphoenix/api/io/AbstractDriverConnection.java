package dratalix.autorestphoenix.api.io;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import dratalix.autorestphoenix.api.ActiveSession;
import dratalix.autorestphoenix.api.ColumnResolver;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.metadata.Context;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.metadata.Argument;
import dratalix.autorestphoenix.api.metadata.Operation;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.query.QueryOptions;

/**
 * A connection of the SQL engine to one data source of a dialect: the session the engine reads
 * and writes tables through. The database it belongs to gives the session factory (the dialect's
 * formatter) and the connection manager.
 */
public abstract class AbstractDriverConnection {

	private static final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

	public final JdbcDialect dialect;
	/**
	 * The database the connection belongs to; its name is the key of the connection.
	 */
	public final MetaDatabase item;
	public final AsyncLogBuilder logBuilder;
	protected ConnectionProperties defaultProperties;
	private PhoenixErrors errors;
	private Context context;

	protected AbstractDriverConnection(JdbcDialect dialect, CompoundValue value, MetaDatabase item) {
		this.dialect = dialect;
		this.item = item;
		this.logBuilder = new AsyncLogBuilder(Logger.getLogger(getClass().getName()));
	}

	public static XMLOutputFactory getOutputFactory() {
		return outputFactory;
	}

	/**
	 * A StAX input factory that resolves no external entities.
	 */
	public static XMLInputFactory createXmlInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	public AsyncLogBuilder getLogBuilder() {
		return this.logBuilder;
	}

	/**
	 * The error factory of the connection, made by createErrors on first use.
	 */
	public PhoenixErrors getErrors() {
		if (this.errors == null) this.errors = createErrors();
		return this.errors;
	}

	/**
	 * Takes the metadata context (the schema source) the connection reads tables from.
	 */
	public void configure(Context context) {
		this.context = context;
	}

	/**
	 * The metadata context set by configure, or null.
	 */
	public Context getMetadataLocal() {
		return this.context;
	}

	/**
	 * A counter of the connection: 0 connects, 1 open statements, 2 pending rows, 3 commits,
	 * 4 update count of the last statement; another code is not supported.
	 */
	public int getIntValue(int resultType) {
		switch (resultType) {
		case 0: return getConnectCount();
		case 1: return getActiveCount();
		case 2: return getPendingCount();
		case 3: return getCommitCount();
		case 4: return getUpdateCount(0);
		default: throw PhoenixErrors.unsupported("value " + resultType);
		}
	}

	/**
	 * Whether the session can run the query; every query on one table is run, the adapter
	 * pushing down what it can.
	 */
	public boolean isSupported(Query query) throws PhoenixException {
		return query.getRootNode() != null;
	}

	/**
	 * Whether the rows the session returns already satisfy the filter. A session pushes filters
	 * down only where it can, so the engine applies every filter to the rows again.
	 */
	public boolean evaluateFilter(Query query, QueryOptions filter) throws PhoenixException {
		return false;
	}

	public boolean evaluateFilters(Query query, QueryOptions[] filters) throws PhoenixException {
		for (QueryOptions filter : filters)
			if (!evaluateFilter(query, filter)) return false;
		return true;
	}

	public abstract Cursor openCursor(Query query, long rowCount, boolean primary) throws PhoenixException;

	public abstract void onOpen();

	public abstract void onClose();

	public abstract PhoenixErrors createErrors();

	public abstract JdbcDialect getDialect();

	public abstract ConnectionProperties getProperties();

	public abstract ConnectionProperties getDefaultProperties();

	public abstract boolean isReadOnly();

	public abstract String buildSql(Query query);

	/**
	 * Rows in the table, or -1 when the session cannot count them.
	 */
	public abstract long countRows(Table table);

	public abstract ResultCursor createCursor(Operation procedure, Argument[] args, Object[] data);

	public abstract void applyLimit(Query query, int offset, int limit);

	public abstract Operation[] getColumnDefs();

	public abstract void addColumn(Operation col);

	public abstract int executeBatch(RowBatch batch);

	public abstract void setAutoCommit(boolean autoCommit);

	public abstract int getConnectCount();

	public abstract void setConnectCount(int count);

	public abstract int getAutoCommitOnCount();

	public abstract int getAutoCommitOffCount();

	public abstract long getRecordCount();

	public abstract void addRecords(int count);

	public abstract void setRecordCount(long count);

	public abstract int getActiveCount();

	public abstract void openStatement();

	public abstract void closeStatement();

	public abstract void setActiveCount(int count);

	public abstract int getPendingCount();

	public abstract void addPending();

	public abstract void removePending();

	public abstract void setPendingCount(int count);

	public abstract int getCommitCount();

	public abstract void incrementCommits();

	public abstract void decrementCommits();

	public abstract void setCommitCount(int count);

	public abstract int getUpdateCount(int i);

	public abstract ResultReader openReader(ResultReader.ResultMetadata meta);

	public abstract HashMap<String, Integer> createTable(TableDefinition def);

	public abstract HashMap<String, Integer> dropTable(Table table, boolean cascade);

	public abstract HashMap<String, Integer> alterTableAddColumn(Table table, Value value, int columnIndex);

	public abstract HashMap<String, Integer> alterTableDropColumn(MetadataField field);

	public abstract HashMap<String, Integer> alterTableAddForeignKey(Table table, MetadataField field, MetadataField columnRef);

	public abstract long getCurrentTime();

	public abstract Cursor openCursor(Table table, QueryOptions options, long offset);

	public abstract String getDialectName();

	public abstract String getCatalog();

	public abstract ActiveSession getActiveSession();

	public abstract ColumnResolver getExecutionContext();
}
