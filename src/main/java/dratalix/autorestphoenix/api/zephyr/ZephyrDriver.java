/*
 * Reads one driver's settings from the profile that MetaDatabase.lookupCoreDriver returns for the
 * subprotocol, keyed by names that start with '*', and keeps them in final fields that the package
 * reads through getters. Paging values come from a DefaultContext created in the constructor. An
 * optional query class is found per subprotocol, and its constructor is used on each createQuery
 * call to build one visitor per session. processViews hands each pending view from the schema
 * source to its matching ResultDefinition. Two static maps are shared by all instances: one holds
 * a driver per subprotocol, the other a formatter per driver URL.
 */
package dratalix.autorestphoenix.api.zephyr;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.ResultFormatter;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.SchemaBuilder;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.ImmutableOrderedProperties;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.PagingConfig;
import dratalix.autorestphoenix.api.io.CompoundValue;
import dratalix.autorestphoenix.api.io.TableDefinition;
import dratalix.autorestphoenix.api.io.Value;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.api.metadata.SchemaSource;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.query.QueryRecordBase;
import dratalix.autorestutil.TextUtil;

/**
 * Driver whose settings are read from the profile.
 */
public class ZephyrDriver extends JdbcDialect {
	/**
	 * Public constructor of the query class that takes an AbstractSession; it stays null when the
	 * subprotocol has no query class, and createQuery then returns null.
	 */
	private Constructor<?> visitorConstructor = null;

	/**
	 * Holds one driver per subprotocol; the first driver built for a subprotocol is kept, and
	 * createWriteProps reads from it.
	 */
	private static final Map<String, ZephyrDriver> instances = new HashMap<>();

	private PagingConfig defaultContext;
	private final String basePath;
	private final String oauthEndpoint;
	private final String fieldList;
	private final boolean emptyFieldsAsNull;
	private final String resultsPath;
	private final boolean caseSensitive;
	private final String internalFields;
	private final int maxUrlLength;
	private final int maxParamCount;
	private final boolean bulkable;
	private final boolean noCsvHeaders;
	private final boolean useHttpPatchForUpdate;
	private final boolean useHttpPutForInsert;
	private final Map<String,String> defaultValues;

	/**
	 * Holds one formatter per driver URL across all instances; getTypeMap fills it on first
	 * request.
	 */
	private static final Map<String, ZephyrFormatter> metadataCache = new HashMap<>();

	public ZephyrDriver(String subprotocol) {
		super(subprotocol);
		Class<?> queryVisitor = MetaDatabase.lookupQueryClass(subprotocol);
		if (queryVisitor != null) {
			try {
				// getConstructor only finds public constructors, so a query class without a public
				// (AbstractSession) constructor makes the driver's constructor fail.
				visitorConstructor = queryVisitor.getConstructor(AbstractSession.class);
			} catch (Exception e) {
				throw new RuntimeException("Something is wrong with the expression " + "visitor " + queryVisitor.getName(), e);
			}
		}

		ImmutableOrderedProperties props = MetaDatabase.lookupCoreDriver(subprotocol);
		// createReadProps turns an empty setting into null, so these getters return null for
		// settings the profile leaves blank.
		basePath = createReadProps(props.get("*base"));
		oauthEndpoint = createReadProps(props.get("*oauth"));
		fieldList = createReadProps(props.get("*fields"));
		internalFields = createReadProps(props.get("*internal"));
		resultsPath = createReadProps(props.get("*results"));
		bulkable = TextUtil.isTrue(props.get("*bulkable"));
		caseSensitive = TextUtil.isTrue(props.get("*casesensitive"));
		// False only when *csvheaders holds a value that TextUtil.isFalse accepts; any other
		// value, or none, gives true.
		noCsvHeaders = !TextUtil.isFalse(props.get("*csvheaders"));
		String maxUrlParam = props.get("*maxurl");
		// A blank *maxurl gives 4000, and "8000" gives 8000; text that is not a number throws
		// NumberFormatException from the constructor.
		maxUrlLength = Strings.isEmpty(maxUrlParam) ? 4000 : Integer.parseInt(maxUrlParam);
		String maxParamParam = props.get("*maxparam");
		maxParamCount = Strings.isEmpty(maxParamParam) ? 0 : Integer.parseInt(maxParamParam);
		String emptyFields = props.get("*emptyfields");
		// A blank *emptyfields gives true; any other value gives whatever TextUtil.isTrue returns
		// for it.
		emptyFieldsAsNull = Strings.isEmpty(emptyFields) || TextUtil.isTrue(emptyFields);
		String httpUpdate = props.get("*httpupdate");
		// Matches "PATCH" in any letter case, so "patch" gives true and "POST" gives false;
		// *httpinsert below is handled the same way with "PUT".
		useHttpPatchForUpdate = !Strings.isEmpty(httpUpdate) && httpUpdate.equalsIgnoreCase("PATCH");
		String httpInsert = props.get("*httpinsert");
		useHttpPutForInsert = !Strings.isEmpty(httpInsert) && httpInsert.equalsIgnoreCase("PUT");
		defaultValues = new HashMap<>();

		// The paging getters below all read from this context, which is created with an empty
		// name.
		defaultContext = new DefaultContext(this, "");
		// collect "*default.<name>" entries without their prefix
		for (Map.Entry<String,String> prop : props.entrySet()) {
			// The prefix "*default." is nine characters long, so substring(9) turns
			// "*default.region" into the key "region".
			if (prop.getKey().startsWith("*default."))
				defaultValues.put(prop.getKey().substring(9), prop.getValue());
		}

		// A later driver with the same subprotocol does not replace the one already registered.
		if (!instances.containsKey(subprotocol))
			instances.put(subprotocol, this);
	}

	@Override
	public String getDialectName() {
		return "2";
	}

	@Override
	public AbstractSession executeQuery(CompoundValue root, ConnectionProperties requestedProps, ConnectionProperties loginProps, MetaDatabase url) {
		// Builds a new connection on every call, passing this driver along with the login
		// properties.
		return new ZephyrConnection(this, root, requestedProps, loginProps, url);
	}

	@Override
	public ResultFormatter getFormatter() {
		return new ZephyrDriver2();
	}

	@Override
	public SchemaSource buildMetadata(MetaDatabase table, ConnectionProperties props) throws PhoenixException {
		return new ZephyrSchemaSource(table, this, props);
	}

	@Override
	public TableDefinition buildCreateTable(Table catalog) throws PhoenixException {
		// Creating tables is not supported, so every call throws.
		throw PhoenixErrors.unsupported("");
	}

	@Override
	public Value buildCreateColumn() throws PhoenixException {
		throw PhoenixErrors.unsupported("");
	}

	@Override
	public QueryRecordBase createQuery(AbstractSession session) throws PhoenixException {
		if (visitorConstructor == null)
			return null;
		try {
			// Builds a new visitor for each session; any reflection failure is wrapped as error
			// 9940, with the constructor's name and the exception's message.
			return (QueryRecordBase)visitorConstructor.newInstance(session);
		} catch (Exception e) {
			throw session.getErrors().createError(e, 9940, new Object[]{visitorConstructor.getName(), e.getMessage()});
		}
	}

	@Override
	public PagingConfig getSession() {
		return defaultContext;
	}

	public static ZephyrDriver createWriteProps(String path) {
		// Looks up the driver registered under this subprotocol key and returns null if none was
		// built.
		return instances.get(path);
	}

	private static String createReadProps(String declaration) {
		return Strings.isEmpty(declaration) ? null : declaration;
	}

	final void processViews(AbstractZephyrHandler handler, SchemaBuilder cascade, AsyncLogBuilder errors) {
		// The schema source must be a ZephyrSchemaSource, or this cast throws ClassCastException.
		Map<String, String> pendingViews = ((ZephyrSchemaSource)cascade.getSchemaSource()).getZephyrProperties();
		// The handler's instance id is logged in hex so that log lines from one handler can be
		// matched up.
		if (errors.isLoggable(Level.FINE)) {
			errors.reset();
			errors.addString("zi", Long.toHexString(handler.getInstanceId()));
			errors.addString("pendingViews", formatForLog(pendingViews));
			errors.logMessage(Level.FINE, getClass().getName() + ".processViews");
		}
		// Logging happens before this check, so a null map is still logged, as "null".
		if (pendingViews == null)
			return;
		for (Map.Entry<String,String> entry : pendingViews.entrySet()) {
			String name = entry.getKey();
			if (errors.isLoggable(Level.FINE)) {
				errors.reset();
				errors.addString("zi", Long.toHexString(handler.getInstanceId()));
				errors.addString("key", formatForLog(name));
				errors.addString("pendingViews", formatForLog(pendingViews));
				errors.logMessage(Level.FINE, getClass().getName() + ".processViews");
			}
			// A view whose name has no column is logged and skipped; a column that is found must
			// be a ResultDefinition.
			ResultDefinition pseudoTable = (ResultDefinition)cascade.findColumn(name);
			if (pseudoTable == null) {
				if (errors.isLoggable(Level.FINE)) {
					errors.reset();
					errors.addString("zi", Long.toHexString(handler.getInstanceId()));
					errors.addString("table", formatForLog(name));
					errors.appendText("missing_pseudo_table");
					errors.logMessage(Level.FINE, getClass().getName() + ".processViews");
				}
				continue;
			}
			pseudoTable.processView(cascade, this, entry.getValue());
		}
	}

	/**
	 * Formats values for log lines: null becomes "null" and an empty string stays empty; a map
	 * lists its keys, so keys a and b give "<a,b>" and an empty map gives ">". Other text is
	 * wrapped in double quotes, and any other object in braces.
	 */
	private static String formatForLog(Object x) {
		if (x == null)
			return "null";
		if (x instanceof String) {
			if (((String)x).length() == 0)
				return "";
		}
		if (x instanceof Map<?,?>) {
			StringBuilder sb = new StringBuilder();
			for (Object key : ((Map<?,?>)x).keySet())
				sb.append(sb.length() == 0 ? '<' : ',').append(key);
			return sb.append('>').toString();
		}
		if (x instanceof CharSequence)
			return '"' + x.toString() + '"';
		return '{' + x.toString() + '}';
	}

	public String getBasePath() {
		return basePath;
	}

	public String getOauthEndpoint() {
		return oauthEndpoint;
	}

	/**
	 * This getter and the ones after it read paging parameter names and limits from
	 * defaultContext.
	 */
	public String getDefaultContextName() {
		return defaultContext.getRowOffsetParameter();
	}

	public String getDefaultContextPath() {
		return defaultContext.getPageNumberParameter();
	}

	public String getDefaultContextType() {
		return defaultContext.getPageSizeParameter();
	}

	final int getDefaultContextTimeout() {
		return defaultContext.getFirstRowNumber();
	}

	final int getDefaultContextRetries() {
		return defaultContext.getFirstPageNumber();
	}

	final int getDefaultContextLimit() {
		return defaultContext.getMaximumPageSize();
	}

	final String getDefaultContextSchema() {
		return defaultContext.getNextPageElement();
	}

	final String getDefaultContextCatalog() {
		return defaultContext.getNextPageParameter();
	}

	final String getDefaultContextUser() {
		return defaultContext.getTotalRowsElement();
	}

	final String getDefaultContextPassword() {
		return defaultContext.getHasMoreElement();
	}

	final String getFieldList() {
		return fieldList;
	}

	final String getResultsPath() {
		return resultsPath;
	}

	final int getMaxUrlLength() {
		return maxUrlLength;
	}

	final int getMaxParamCount() {
		return maxParamCount;
	}

	final boolean isEmptyFieldsAsNull() {
		return emptyFieldsAsNull;
	}

	final Map<String,String> getDefaultValues() {
		// Returns a copy, so changes made by the caller never reach the driver's own map.
		Map<String,String> result = new HashMap<>(defaultValues.size());
		result.putAll(defaultValues);
		return result;
	}

	final String getInternalFields() {
		return internalFields;
	}

	final boolean isUseHttpPatchForUpdate() {
		return useHttpPatchForUpdate;
	}

	final boolean isUseHttpPutForInsert() {
		return useHttpPutForInsert;
	}

	final boolean isBulkable() {
		return bulkable;
	}

	final boolean isNoCsvHeaders() {
		return noCsvHeaders;
	}

	@Override
	public ZephyrFormatter getTypeMap() {
		// Uses the driver URL as the cache key, so drivers that share a URL also share one
		// formatter.
		ZephyrFormatter store = metadataCache.get(getUrl());
		if (store == null) {
			store = new ZephyrFormatter(getMetadataProperties());
			metadataCache.put(getUrl(), store);
		}
		return store;
	}

	/**
	 * Sets the SQL case-sensitivity option from the profile.
	 * @param parser    properties to adjust
	 */
	@Override
	public void configure(Properties parser) {
		// The option is the inverse of *casesensitive: a case-sensitive profile sets
		// sql.ignore_case to "false".
		parser.setProperty("sql.ignore_case", caseSensitive ? "false" : "true");
	}
}
