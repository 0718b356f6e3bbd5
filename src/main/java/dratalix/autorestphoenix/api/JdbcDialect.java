/*
 * Base for JDBC-backed dialects. It holds the connection URL, its canonical form and a driver
 * version probed once when the object is built, and leaves query execution, metadata building, the
 * type map and the dialect name to subclasses. Read and write connection properties are built on
 * demand per group name and cached per instance. Other settings come from the metadata properties
 * registered for the URL and are read on first use, then kept: the read-only flag, the response
 * formats and the HTTP status rules, which are parsed once per URL and consulted by lookupResult.
 */
package dratalix.autorestphoenix.api;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import dratalix.autorestutil.TextUtil;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.ImmutableOrderedProperties;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.ResponseStatus;
import dratalix.autorestphoenix.api.core.PagingConfig;
import dratalix.autorestphoenix.api.core.ResponseFormat;
import dratalix.autorestphoenix.api.core.StatusRule;
import dratalix.autorestphoenix.api.io.CompoundValue;
import dratalix.autorestphoenix.api.io.DialectBase;
import dratalix.autorestphoenix.api.io.TableDefinition;
import dratalix.autorestphoenix.api.io.Value;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.MetaMapBuilder;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.api.metadata.SchemaSource;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.query.QueryRecordBase;
import dratalix.autorestphoenix.api.type.DataType3;
import dratalix.autorestphoenix.sql.persist.PersistSettings;
import dratalix.autorestutil.TextUtil;
import dratalix.jdbc.autorestbase.BaseConnection;
import dratalix.jdbc.autorestbase.ConnectOptions;
import dratalix.jdbc.autorestbase.ConnectionFactory;

/**
 * JDBC specific extension of dialect base
 */
public abstract class JdbcDialect extends DialectBase {
    private static String revision = "$Revision: #6 $";

    /**
     * Keyed by group name, with null stored under the empty string. The read cache is filled by
     * getReadProperties and the write cache by getWriteProperties.
     */
    private final Hashtable<String, ConnectionProperties> readCache = new Hashtable<>();
    private final Hashtable<String, ConnectionProperties> writeCache = new Hashtable<>();
    private final String url;
    private final String canonicalName;
    private final String driverVersion;
    /**
     * Null means the flag has not been read yet. isReadOnly fills it once from the metadata
     * properties.
     */
    private Boolean readOnly = null;
    /**
     * Key in the persisted properties that restore reads to set ignoreCase.
     */
    public static final String IGNORE_CASE_PROPERTY = "sql.ignore_case";
    private boolean ignoreCase = false;
    /**
     * Shared by all instances and keyed by JDBC URL, so dialects with the same URL reuse one
     * parsed mapping. Each map key is an operation number times 1000 plus an HTTP code.
     */
    private static final HashMap<String, HashMap<Integer, List<StatusRule>>> statusMappingCache =
            new HashMap<>();
    private HashMap<Integer, List<StatusRule>> statusMapping = null;
    /**
     * Fallback returned by lookupResult when no rule exists for the key or none of the listed
     * rules matches.
     */
    private final StatusRule failure = new StatusRule(null, ResponseStatus.FAIL.name());
    private ResponseFormat plainTextResponse = null;
    private ResponseFormat htmlErrorResponse = null;

    public JdbcDialect(String url) {
        this.url = url;
        this.canonicalName = EntrySpec.canonicalize(url);
        String version = null;
        try {
            // A connection is opened only to read the driver version and is then closed. If
            // opening fails, the finally block still runs and stores null, which makes
            // isCloudDriver return true.
            BaseConnection connection = ConnectionFactory.open(url);
            version = ConnectionFactory.describer.describe(connection,
                    (ConnectOptions) null).getDriverVersion();
            connection.close();
        } catch (SQLException ex) {
            // driver version stays null when no connection can be made
            return;
        } finally {
            this.driverVersion = version;
        }

    }

    /**
     * Execute a query
     */
    @Override
    public abstract AbstractSession executeQuery(CompoundValue performRequest, ConnectionProperties options,
                                                 ConnectionProperties props, MetaDatabase trp)
            throws PhoenixException;

    /**
     * Create write properties, if necessary.
     */
    private final ConnectionProperties createWriteProps(String table) {
        // Called only when the write cache has no entry for the group, so each group is resolved
        // once per instance.
        return MetaDatabase.lookupConfig(getUrl()).resolveParameter(
                this, table);
    }

    /**
     * Create read properties, if necessary.
     */
    private final ConnectionProperties createReadProps(String table) {
        // Called only on a read-cache miss, from getReadProperties.
        return MetaDatabase.lookupOptions(getUrl()).lookup(
                this, table);
    }

    /**
     * Build metadata
     *
     * @param trp     Base data
     * @param options Options for processing metadata
     * @return Meta for entity bundle
     */
    @Override
    public abstract SchemaSource buildMetadata(MetaDatabase trp,
                                               ConnectionProperties options) throws PhoenixException;

    @Override
    public MetaMapBuilder createMetadata() {
        return new MetaMapBuilder();
    }

    /**
     * Create table entity
     */
    public TableDefinition buildCreateTable(Table item) throws PhoenixException {
        // Default for dialects that cannot create tables. Subclasses override this to support
        // createTable.
        throw PhoenixErrors.unsupported("CREATE TABLE");
    }

    public Value buildCreateColumn() throws PhoenixException {
        throw PhoenixErrors.unsupported("CREATE COLUMN");
    }

    public QueryRecordBase createQuery(AbstractSession session) throws PhoenixException {
        return null;
    }

    public ResultFormatter getFormatter() {
        return null;
    }

    /**
     * Get supports schemas
     */
    @Override
    public boolean supportsSchemas() {
        return true;
    }

    /**
     * Create table entity
     */
    @Override
    public final TableDefinition createTable(Table item) throws PhoenixException {
        // Final so that every caller goes through this entry point, while the behaviour itself
        // lives in the overridable buildCreateTable.
        return buildCreateTable(item);
    }

    /**
     * Create column info
     */
    @Override
    public final Value createColumn() throws PhoenixException {
        return buildCreateColumn();
    }

    /**
     * Get write connection properties
     *
     * @return Connection properties
     */
    @Override
    public final synchronized ConnectionProperties getWriteProperties(String groupName)
            throws PhoenixException {
        if (groupName == null) {
            groupName = "";
        }
        // Unlike the read path, a cached write entry is returned as is, with its flags untouched.
        ConnectionProperties result = writeCache.get(groupName);
        if (result == null) {
            result = createWriteProps(groupName);
            writeCache.put(groupName, result);
        }
        return result;
    }

    /**
     * Get read connection properties
     *
     * @return Connection properties
     */
    @Override
    public final synchronized ConnectionProperties getReadProperties(String groupName)
            throws PhoenixException {
        if (groupName == null) {
            groupName = "";
        }
        ConnectionProperties result = readCache.get(groupName);
        if (result == null) {
            result = createReadProps(groupName);
            readCache.put(groupName, result);
        } else {
            result.setLocked(false);
            result.setDirty(false);
        }
        return result;
    }

    /**
     * Get JDBC connection URL
     */
    public final String getUrl() {
        return url;
    }

    public PagingConfig getSession() {
        return null;
    }

    /**
     * Get Canonical connection URL
     */
    public final String getCanonicalName() {
        return this.canonicalName;
    }

    /**
     * Get JDBC driver version
     */
    public final String getDriverVersion2() {
        return this.driverVersion;
    }

    /**
     * Get dialect name
     */
    public abstract String getDialectName();

    /**
     * A dialect that no JDBC driver answered for (no driver version) reaches its data through
     * web services.
     */
    @Override
    public boolean isCloudDriver() {
        return this.driverVersion == null;
    }

    /**
     * Get read-only flag
     */
    public boolean isReadOnly() {
        if (readOnly == null) {
            String ro = getMetadataProperties().get("*readonly");
            // The result is read once and kept. Only a true value makes the dialect read-only.
            readOnly = TextUtil.isTrue(ro);
        }
        return readOnly;
    }

    public PhoenixException createException(Throwable throwable, int errorCode, int index, Object[] stringArgs) {
        return PhoenixErrors.wrapError(throwable, errorCode, index, stringArgs);
    }

    /**
     * Restore persist state
     *
     * @param info Info
     */
    @Override
    public final void restore(PersistSettings info) {
        super.restore(info);
        // configure runs before ignoreCase is set, so a subclass hook sees the raw properties but
        // not the updated flag.
        Properties props = info.getProperties();
        configure(props);
        // Case is ignored when the property is true.
        ignoreCase = TextUtil.isTrue(
                props.getProperty(IGNORE_CASE_PROPERTY));
    }

    /**
     * Get case sensitive flag
     */
    public final boolean isCaseSensitive() {
        return !ignoreCase;
    }

    public void configure(Properties props) {

    }

    /**
     * Get type map
     */
    public abstract DataType3<?> getTypeMap();

    /**
     * Get supports metadata flag
     */
    public boolean supportsMetadata() {
        return true;
    }

    /**
     * Get metadata properties
     */
    public ImmutableOrderedProperties getMetadataProperties() {
        return MetaDatabase.lookupCoreDriver(getUrl());
    }

    /**
     * Get the status rule matching the operation and HTTP result
     */
    final StatusRule lookupResult(HashMap<Integer, List<StatusRule>> mapping, OperationKind action, ApiResponse httpResult) {
        // A missing response is mapped to the pseudo-code 900, which parseStatusMapping accepts as
        // a valid code. Example: operation ordinal 2 with HTTP 404 looks up key 2404, and a null
        // response for the same operation looks up 2900.
        int code = httpResult == null ? 900 : httpResult.getStatusCode();
        List<StatusRule> list = mapping.get(
                action.ordinal() * 1000 + code);
        if (list == null) {
            return failure;
        }
        // Rules are tried in list order, which is the order their property lines were parsed, and
        // the first one that matches wins.
        for (StatusRule rule : list) {
            if (rule.matches(httpResult)) {
                return rule;
            }
        }
        return failure;
    }

    /**
     * Get status mapping
     *
     * @return Status mapping
     */
    final HashMap<Integer, List<StatusRule>> getStatusMapping() {
        // The per-instance field is checked first, then the static cache by URL. Parsing happens
        // only when neither has an entry, and the result is stored in both.
        if (statusMapping == null) {
            statusMapping = statusMappingCache.get(getUrl());
            if (statusMapping == null) {
                statusMapping = parseStatusMapping(getMetadataProperties());
                statusMappingCache.put(getUrl(), statusMapping);
            }
        }
        return statusMapping;
    }

    /**
     * Parse status mapping
     *
     * @param props Properties
     * @return Mapping
     */
    private final synchronized HashMap<Integer, List<StatusRule>> parseStatusMapping(
            ImmutableOrderedProperties props) {
        HashMap<Integer, List<StatusRule>> result =
                new HashMap<>();
        for (Map.Entry<String, String> item : props.entrySet()) {
            String key = item.getKey();
            // Only keys in the form *http.CODE[^letters][@condition] are parsed. Example:
            // *http.404^cr@x gives code 404, action letters i and s, and condition x, with the
            // property value becoming the rule's result.
            if (key.startsWith("*http.")) {
                int index = key.indexOf('.');
                // The first dot ends the *http prefix, so the three characters after it are the
                // status code. Non-digit characters make parseInt throw.
                int code = Integer.parseInt(key.substring(index + 1, index + 4));
                // Accepted codes are 100 to 599 and the pseudo-code 900 used for a missing
                // response. For example, 600, 899 and 901 are rejected.
                if (code < 100 || code > 599 && code < 900 || code > 900) {
                    throw new RuntimeException("Syntax error in properties line " + key + "=" + item.getValue());
                }
                int pos = key.indexOf('^');
                String actions = OperationKind.getInitials();
                // The ^ check compares before incrementing, so pos then points just past the ^.
                // Without a ^, the rule applies to every letter in OperationKind.getInitials().
                if (pos++ > 0) {
                    actions = "";
                    // Lowercase letters are read until the first other character, such as @. The
                    // aliases c and r are rewritten to i and s.
                    while (pos < key.length() && key.charAt(pos) >= 'a' && key.charAt(pos) <= 'z') {
                        char op = key.charAt(pos++);
                        if (op == 'c') {
                            op = 'i';
                        }
                        if (op == 'r') {
                            op = 's';
                        }
                        actions = actions + op;
                    }
                }
                // Everything after @ becomes the rule's condition. Without an @, the condition is
                // null.
                int end = key.indexOf('@');
                for (int i = 0; i < actions.length(); i++) {
                    // A letter's position in the initials string is used as the action number. A
                    // letter that is not in that string is rejected.
                    int action = OperationKind.getInitials().indexOf(actions.charAt(i));
                    if (action < 0) {
                        throw new RuntimeException("Syntax error in properties line " + key + "=" + item.getValue());
                    }
                    // Several property lines can add to one key. Their rules collect in one list
                    // and are later tried in that order.
                    int pair = action * 1000 + code;
                    List<StatusRule> list = result.get(pair);
                    if (list == null) {
                        list = new ArrayList<>();
                        result.put(pair, list);
                    }
                    list.add(new StatusRule((end == -1 ? null : key.substring(end + 1)), item.getValue()));
                }
            }
        }
        // With no *http. lines at all, a default is installed: HTTP 200 maps to OK for SELECT,
        // LOGIN and API, and all three keys share one list.
        if (result.size() == 0) {
            List<StatusRule> list = new ArrayList<StatusRule>();
            list.add(new StatusRule(null, ResponseStatus.OK.name()));
            for (OperationKind op : new OperationKind[]{OperationKind.SELECT,
                    OperationKind.LOGIN, OperationKind.API}) {
                result.put(op.ordinal() * 1000 + 200, list);
            }
        }
        return result;
    }

    /**
     * Get plain text response format
     *
     * @return Response type
     */
    public ResponseFormat getPlainTextResponse() {
        // Read once and cached. A missing property defaults to STREAM_CSV, and a value such as "
        // stream_csv " is trimmed and upper-cased before the enum lookup. A name that is not a
        // constant makes valueOf throw.
        if (plainTextResponse == null) {
            String formatName = getMetadataProperties().get(
                    "*plaintextresponse");
            if (formatName == null) {
                plainTextResponse = ResponseFormat.STREAM_CSV;
            } else {
                plainTextResponse = ResponseFormat.valueOf(formatName.trim().toUpperCase());
            }
        }
        return plainTextResponse;
    }

    /**
     * Get HTML error response format
     *
     * @return Response type
     */
    public ResponseFormat getHtmlErrorResponse() {
        // Same rule as the plain text format, but the default is ERROR.
        if (htmlErrorResponse == null) {
            String formatName = getMetadataProperties().get(
                    "*htmlerrorresponse");
            if (formatName == null) {
                htmlErrorResponse = ResponseFormat.ERROR;
            } else {
                htmlErrorResponse = ResponseFormat.valueOf(formatName.trim().toUpperCase());
            }
        }
        return htmlErrorResponse;
    }

    public boolean supportsBatchUpdates() {
        return false;
    }
}
