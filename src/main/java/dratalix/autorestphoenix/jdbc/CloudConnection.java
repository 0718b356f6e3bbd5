package dratalix.autorestphoenix.jdbc;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.core.SqlEngine;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.props.ConnectionProperties2;
import dratalix.autorestphoenix.sql.EngineErrorChain;
import dratalix.autorestphoenix.sql.EngineException;
import dratalix.autorestphoenix.sql.ConnectionContext;
import dratalix.autorestphoenix.sql.persist.PersistSettings;
import dratalix.autorestphoenix.sql.result.ResultError;
import dratalix.autorestutil.ConfigurationException;
import dratalix.autorestutil.PropertiesLoader;
import dratalix.autorestutil.TextUtil;
import dratalix.jdbc.autorestbase.PropertyMap;
import dratalix.jdbc.autorestbase.Attribute;
import dratalix.jdbc.autorestbase.PropertyRegistry;
import dratalix.jdbc.autorestbase.ColumnDescriptor;
import dratalix.jdbc.autorestbase.BaseStatement;
import dratalix.jdbc.autorestbase.BaseSqlDialect;
import dratalix.jdbc.autorestbase.AutoRESTConnectionBase;
import dratalix.jdbc.autorestbase.BaseDataTypeMapper;
import dratalix.jdbc.autorestbase.BaseSession;
import dratalix.jdbc.autorestbase.ErrorCollector;

/*
 * Connection implementation for cloud JDBC driver types.
 */
public abstract class CloudConnection extends AutoRESTConnectionBase {
    static String revisionTag = "$Revision: #8 $";

    /* standard connection properties */
    /**
     * Transaction processing mode key.
     * @jddocgen
     */
    public static final String transactionModeKey = "transactionmode";
    
    /**
     * Statement call limit key.
     * @jddocgen
     */
    public static final String stmtCallLimitKey = "stmtcalllimit";
    
    /**
     * Statement call limit behavior key.
     * @jddocgen
     */
    public static final String stmtCallLimitBehaviorKey = "stmtcalllimitbehavior";
    
    /**
     * Read/Write key.
     * @jddocgen
     */
    public static final String readOnlyKey = "readonly";
    
    /**
     * Config options key.
     * @jddocgen
     */
    public static final String configOptionsKey = "configoptions";
    
    /**
     * Create database key.
     * @jddocgen
     */
    public static final String createDbKey = "createdb";
    
    /**
     * Create map key.
     * @jddocgen
    */
    public static final String createMapKey = "createmap";
    
    /**
     * Fetch size key.
     * @jddocgen
     */
    public static final String fetchSizeKey = "fetchsize";
    
    /**
     * Logging configuration file key.
     * @jddocgen
     */
    public static final String logConfigFileKey = "logconfigfile";
    
    /* optional full cloud specific properties */
    /**
     * Enables scrollable result sets key.
     * @jddocgen
     */
    public static final String enableScrollableResultSetsKey = "enablescrollableresultsets";

    /**
     * Result memory rows key.
     * @jddocgen
     */
    public static final String resultMemoryRowsKey = "resultmemoryrows";
    
    /**
     * Query evaluation mode key.
     * @jddocgen
     */
    public static final String queryEvaluationModeKey = "queryevaluationmode";
    
    /**
     * Asynchronous queue size key.
     * @jddocgen
     */
    public static final String asyncQueueSizeKey = "asyncqueuesize";
    
    /**
     * Result memory size key.
     * @jddocgen
     */
    public static final String resultMemorySizeKey = "resultmemorysize";
    
    /**
     * Fetch memory size key.
     * @jddocgen
     */
    public static final String fetchMemorySizeKey = "fetchmemorysize";
    
    
    
    /**
     * SQL engine mode key.
     * @jddocgen
     */
    public static final String sqlEngineModeKey = "sqlenginemode";
    
    /**
     * Server port number key.
     * @jddocgen
     */
    public static final String serverPortNumberKey = "serverportnumber";
    
    /**
     * Server host name key.
     * @jddocgen
     */
    public static final String serverHostNameKey = "serverHostName";
    
    /**
     * Persistence information key.
     * @jddocgen
     */
    public static final String persistenceInfoKey = "persistenceInfo";
    
    /**
     * Persistence ID key.
     * @jddocgen
     */
    public static final String persistenceIdKey = "persistenceID";
    
    /**
     * Disable features key.
     *
     * @jddocgen
     */
    public static final String disableFeaturesKey = "disableFeatures";
    
    /**
     * Client time zone key.
     * @jddocgen
     */
    public static final String clientTimezoneKey = "clientTimezone";
    /**
     * Application workarounds key.
     *
     * @jddocgen
     */
    public static final String appWorkaroundsKey = "appworkarounds";
    
    /**
     * Enables streaming key.
     *
     * @jddocgen
     */
    public static final String enableStreamingKey = "enablestreaming";
    
    /**
     * Schema map key.
     * @jddocgen
     */
    public static final String schemaMapKey = "schemamap";
    
    /**
     * Schema definition key (old alias for schemamap).
     * @jddocgen
     */
    public static final String schemaDefinitionKey = "schemadefinition";
    
    /**
     * Allow relative schema map (and schema definition) key
     * @jddocgen
     */
    public static final String allowRelativeSchemaMapKey = "allowrelativeschemamap";
    
    /**
     * Allow relative schema definition (old alias for schema map)
     * @jddocgen
     */
    public static final String allowRelativeSchemaDefinitionKey = "allowrelativeschemadefinition";
    
    
    
    /**
     * SQL engine mode server.
     * @jddocgen
     */
    public static final String SQL_ENGINE_MODE_SERVER = "server";
    
    /**
     * SQL engine mode direct.
     * @jddocgen
     */
    public static final String SQL_ENGINE_MODE_DIRECT = "direct";
    
    /**
     * SQL engine mode direct serial.
     * @jddocgen
     */
    public static final String SQL_ENGINE_MODE_DIRECT_SERIAL = "directserial";
    
    /**
     * SQL engine mode broker.
     *
     * @jddocgen
     */
    public static final String SQL_ENGINE_MODE_BROKER = "broker";
    
    /**
     * Alias of SQL engine mode direct.
     * @jddocgen
     */
    public static final String SQL_ENGINE_MODE_DIRECT_ALIAS = "direct";
    
    /**
     * Default server port number for sql engine mode server/broker.
     *
     * @jddocgen
     */
    public static final String DEFAULT_SERVER_PORT = Integer.toString(9001);
    
    /**
     * localhost string.
     * @jddocgen
     */
    public static final String DEFAULT_HOST = "localhost";
    
    
    /**
     * Statement call limit return results.
     * @jddocgen
     */
    public static final String STMT_CALL_LIMIT_RETURN_RESULTS = "ReturnResults";
    
    /**
     * Statement call limit error always.
     * @jddocgen
     */
    public static final String STMT_CALL_LIMIT_ERROR_ALWAYS = "ErrorAlways";
    
    /**
     * Transaction mode batch emulation.
     * @jddocgen
     */
    public static final String TXN_MODE_BATCH_EMULATED = "BatchEmulated";
    
    /**
     * Transaction mode ignore.
     * @jddocgen
     */
    public static final String TXN_MODE_IGNORE = "Ignore";
    
    /**
     * Transaction mode no transactions.
     * @jddocgen
     */
    public static final String TXN_MODE_NO_TRANSACTIONS = "NoTransactions";
    
    /**
     * Transaction mode no transactions alias.
     * @jddocgen
     */
    public static final String TXN_MODE_NO_TRANSACTIONS_ALIAS = "NoTransactions";
    
    /**
     * Transaction mode batch emulated value.
     * @jddocgen
     */
    static final int TXN_MODE_BATCH_EMULATED_VALUE = 0;
    
    /**
     * Transaction mode ignore value.
     * @jddocgen
     */
    static final int TXN_MODE_IGNORE_VALUE = 1;
    
    /**
     * Transaction mode no transactions value.
     * Throws an exception if a transaction is attempted.
     *
     * @jddocgen
     */
    static final int TXN_MODE_NO_TRANSACTIONS_VALUE = 2;
    
    /**
     * Statement call limit error always value.
     * @jddocgen
     */
    static final int STMT_CALL_LIMIT_ERROR_ALWAYS_VALUE = 1;
    
    /**
     * SQL engine mode broker value.
     * @jddocgen
     */
    static final int SQL_ENGINE_MODE_BROKER_VALUE = 3;
    
    /**
     * default empty.
     * @jddocgen
     */
    public static final String DEFAULT_EMPTY = "";
    
    /**
     * Default fetch size value.
     * @jddocgen
     */
    public static final int DEFAULT_FETCH_SIZE = 100;
    
    /**
     * Default scrollable mode.
     * @jddocgen
     */
    public static final int DEFAULT_SCROLLABLE_MODE = 1;
    
    /* member variables */
    /**
     * SQL engine.
     * @jddocgen
     */
    SqlEngine engine;
    
    /**
     * Is the connection closed ?.
     * @jddocgen
     */
    boolean closed;
    
    /**
     * Fetch size.
     * @jddocgen
     */
    private int fetchSize;
    
    /**
     * Transaction mode.
     * Controls what will happen when JDBC requires transactions, or an underlying cloud commands will automatically create a transaction.
     *
     * @jddocgen
     */
    private int transactionMode;
    
    /**
     * Enable scrollable result sets.
     * @jddocgen
     */
    private int scrollableResultSets = DEFAULT_SCROLLABLE_MODE; // 3 - scroll sensitive, 1 - scroll insensitive
    
    /* optional cloud */ 
    /**
     * Statement call limit.
     * @jddocgen
     */
    protected int stmtCallLimit = 0;
    
    /**
     * Calendar object.
     * @jddocgen
     */
    private Calendar calendar;
    
    /**
     * SQL engine mode.
     * @jddocgen
     */
    int sqlEngineMode;
    
    /**
     * Default user.
     *
     * @jddocgen
     */
    protected static final String DEFAULT_USER = "USER";
    
    /* close the connection when the object is collected */
    @Override
    protected void finalize() {
        // A finalizer cannot usefully propagate errors, so close failures are swallowed here.
        try {
            close();
        } catch (SQLException e) {
            //Ignore
        }
    }
    
    /**
     * Builds the logging settings for this cloud driver type.
     *
     * @param url
     * @param userLogSettings
     * @return the logging settings, or null if fine logging is off
     * @jddocgen
     */
    public static String buildLogSettings(String url, String userLogSettings) {
        ConnectionContext.validateArgs(url, userLogSettings);
        
        // Only the last path element of userLogSettings names the logger. For example, "/x/y/db1"
        // gives "datadirect.jdbc.cloud.db1".
        String dbName = new File(userLogSettings).getName();
        String loggerName = "datadirect.jdbc." + "cloud" + "." + dbName;
        
        final Logger logger = Logger.getLogger(loggerName);
        // Settings are built only when FINER is enabled. FINEST additionally adds ";logIS=yes".
        if (logger.isLoggable(Level.FINER)) {
            
            StringBuilder sb = new StringBuilder();
            sb.append("(log=(generic)dratalix.autorestphoenix.jdbc.CloudCommonLoggingWriter:");
            sb.append(loggerName);
            if (logger.isLoggable(Level.FINEST)) {
                sb.append(";logIS=yes");
            }
            sb.append(")");
            
            return sb.toString();
        }
        
        return null;
    }
    
    @Override
    protected String getDefaultCatalog() throws SQLException {
        return "";
    }
    
    // JDBC Connection interface methods
    
    /**
     * Close the connection.
     */
    @Override
    public void close() throws SQLException {
        // close() can be called repeatedly. The engine field is cleared, so getEngine() returns
        // null afterwards.
        if (closed)
            return;
        
        if (engine != null) {
            engine.close();
        }
        engine = null;
        
        closed = true;
    }
    
    /**
     * Does this database support transactions ?. Always true.
     */
    @Override
    public boolean supportsTransactions() {
        return true;
    }
    
    @Override
    protected boolean supportsRollback() {
        return true;
    }
    
    /**
     * Create a new Session object.
     * @return session object.
     *
     * @jddocgen
     */
    @Override
    protected BaseSession createSession() throws SQLException {
        return new CloudSession(this);
    }
    
    @Override
    protected BaseStatement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new CloudStatement(this);
    }
    
    /**
     * Get SQL Dialect object.
     * @return sql dialect object
     *
     * @jddocgen
     */
    @Override
    public BaseSqlDialect getMetaData() throws SQLException {
        return new SqlDialect(this);
    }
    
    /**
     * customization points
     */
    @Override
    public BaseDataTypeMapper getDataTypeMapper() {
        return new CloudDataTypeMapper(this);
    }
    
    /**
     * customization points
     * @param registry
     */
    @Override
    protected void registerProperties(PropertyRegistry registry) {
        boolean editable = false;
        
        String[] B = {"false", "true"};
        
        // Only user and password are registered as editable. All other properties use editable =
        // false.
        registry.addProperty("user", "user ID", CloudConnection.DEFAULT_EMPTY, null, true);
        registry.addProperty("password", "Password", CloudConnection.DEFAULT_EMPTY, null, true);
        registry.addProperty("databaseName", "Database Name", CloudConnection.DEFAULT_EMPTY, null, editable);
        registry.addProperty(CloudConnection.stmtCallLimitKey, "Statement Call Limit", Integer.toString(stmtCallLimit), null, editable);
        String[] statementCallLimitBehaviorValues = {CloudConnection.STMT_CALL_LIMIT_RETURN_RESULTS, CloudConnection.STMT_CALL_LIMIT_ERROR_ALWAYS};
        registry.addProperty(CloudConnection.stmtCallLimitBehaviorKey, "Statement Call Limit Behavior", CloudConnection.STMT_CALL_LIMIT_ERROR_ALWAYS, statementCallLimitBehaviorValues, editable);
        registry.addProperty(CloudConnection.readOnlyKey, "Read Only", "false", B, editable);
        registry.addProperty(CloudConnection.configOptionsKey, "Config Options", CloudConnection.DEFAULT_EMPTY, null, editable);
        // createdb and createmap share the same choices and default. getCreateMapOption resolves
        // which one applies.
        registry.addProperty(CloudConnection.createDbKey, "Create Database (old alias for Create Map)", "NotExist", ConnectionProperties2.createMapValues, editable);
        registry.addProperty(CloudConnection.createMapKey, "Create Map", "NotExist", ConnectionProperties2.createMapValues, editable);
        registry.addProperty(CloudConnection.fetchSizeKey, "Fetch Size", Integer.toString(CloudConnection.DEFAULT_FETCH_SIZE), null, editable);
        String[] transactionMode_vals = {TXN_MODE_BATCH_EMULATED, TXN_MODE_NO_TRANSACTIONS, TXN_MODE_IGNORE};
        registry.addProperty(CloudConnection.transactionModeKey, "Transaction Mode", CloudConnection.TXN_MODE_NO_TRANSACTIONS, transactionMode_vals, editable);
        
        registry.addProperty(CloudConnection.logConfigFileKey, "Log Config File", "ddlogging.properties", null, editable);
        
        registry.addProperty(schemaMapKey, "Schema Map Location", DEFAULT_EMPTY, null, editable);
        
        registry.addProperty("bulkLoadBatchSize", "Specifies the number of rows that the driver sends to the database at a time during bulk operations.", "10000", null, editable);
    }
    
    /**
     * Stores the cloud adapter and connection string as persistence
     * settings and applies them to this connection.
     *
     * @throws SQLException if the settings cannot be applied
     * @jddocgen
     */
    @Override
    public void persistCloudSettings() throws SQLException {
        PersistSettings persist = new PersistSettings();
        
        String driverId = props.getProperty("cloudAdapter");
        String connectionString = props.getProperty("cloudconnectionstring");
        
        // Either property may be null here. The settings are applied with an empty database
        // directory.
        persist.putString("cloudadapter", driverId);
        persist.putString("cloudconnectionstring", connectionString);
        this.applyPersistSettings(persist, "");
    }
    
    /**
     * Check for null or an empty string before
     * committing to use the first member of the pair.
     * @param one
     * The first prospective member.
     * @param two
     * The second prospective member.
     * @return one if it is non-empty, otherwise two.
     *
     * @jddocgen
     */
    public static String firstNonEmpty(String one, String two) {
        // An empty first value is treated like null. The second value is returned as is, even if
        // it is null or empty.
        if (one == null || one.length() == 0) {
            one = two;
        }
        return one;
    }
    
    // See which of schemaMap or (the older synonym) schemaDefinition has a value set, and if either does, its value
    public static String getSchemaMap(PropertyMap props) {
        String value = props.getProperty(schemaMapKey);
        // The newer schemaMap key wins. An empty value falls back to schemaDefinition, and the
        // result may still be null or empty.
        if (value == null || value.length() == 0) {
            value = props.getProperty(schemaDefinitionKey);
        }
        
        return value;
    }
    
    // Should relative-path configFile be allowed?
    // Default is yes.
    public Boolean isRelativeSchemaAllowedByDefault() {
        return true;
    }
    
    public Boolean isRelativeSchemaAllowed() {
        // check for allowRelativeSchemaMap, defaulting to allowRelativeSchemaDefinition if unset:
        
        String value = props.getProperty(allowRelativeSchemaMapKey);
        
        // allowRelativeSchemaMap wins over the older allowRelativeSchemaDefinition. An empty value
        // counts as unset.
        if (value == null || value.isEmpty()) {
            value = props.getProperty(allowRelativeSchemaDefinitionKey);
        }
        
        // With neither property set, the overridable default applies, which is true here.
        if (value == null || value.isEmpty()) {
            // Implicit default
            return isRelativeSchemaAllowedByDefault();
        }
        
        return TextUtil.isTrue((CharSequence) value);
    }
    
    /**
     * Returns path of the autorest configuration file for this Connection.
     * Hierarchy of considered options is as follows:
     *   1. Schema Map/Definition property takes the highest precedence if set
     *   2. URL element takes second place
     *   3. Default location used if 1 and 2 above are absent
     *
     * @param url schema file path taken from the URL, may be null or empty
     * @param product product name used for the default location
     * @return path to autorest configuration file
     * @throws SQLException if parsing error occurs
     * @jddocgen
     */
    public String resolveConfigPath(String url, String product) throws SQLException {
        
        String path = getSchemaMap(props);
                        
        if (Strings.isEmpty(path)) {
            
            // A relative URL element is resolved against the working directory ("user.dir"), not
            // against the default schema folder. A schema-map property value is left as given and
            // is checked later by validateConfigPath.
            if (!Strings.isEmpty(url)) {
                File f2 = new File(url);
                if (f2.isAbsolute())
                    path = f2.getAbsolutePath();
                else
                    path = System.getProperty("user.dir") + File.separator + url;
            } else {
                
                String defaultDir = getDefaultSchemaDir(config.defaultDir);
                path = defaultDir + product;
            }
        }
        
        // A path ending in the separator names only a folder, so the product name is appended as
        // the file name. For example, "/maps/" with product P gives "/maps/P".
        if (path.endsWith(File.separator)) // In case a path and no file was specified.
            path = path + product;
        
        return validateConfigPath(path);
    }
    
    /**
     * Default per-user folder for schema files of the given product.
     *
     * @return Default path for schema files
     */
    public static String getDefaultSchemaDir(String product) {
        
        String defDirPath;
        
        String os = System.getProperty("os.name");
        boolean windows = os.toLowerCase().contains("win");
        
        if (windows) {

            // Try LOCALAPPDATA first, then APPDATA:
            String appData = System.getenv("LOCALAPPDATA");
            // LOCALAPPDATA is preferred, and APPDATA is used only when it is not set.
            if (appData == null)
                appData = System.getenv("APPDATA");

            String relPath = "\\Progress\\DataDirect\\" + product + "_Schema\\";
            defDirPath = appData + relPath;

        } else {
            defDirPath = System.getProperty("user.home") + "/progress/datadirect/" + product + "_schema/";
        }
        
        return defDirPath;
    }
    
    /**
     * Ensure that schema file path ends in .config, that the target file exists or can be created, that a filename and not only a folder has been
     * specified.
     *
     * @param fullPath Absolute path to the file.
     * @return Validated full path to the file.
     * @throws SQLException if any validation fails
     * @jddocgen
     */
    public String validateConfigPath(String fullPath) throws SQLException {
        
        final String extension = ".config";
        
        if (fullPath == null || fullPath.length() == 0) {
            throw errors.create(7010, "08001");
        }
        
        // The check works on the path with ".config" added. The return below strips it again, so
        // "/a/b" and "/a/b.config" both return "/a/b".
        if (!fullPath.endsWith(extension)) {
            fullPath = fullPath.concat(extension);
        }
        
        // See if the persistenceInfo property has a value:
        String persistenceInfo = props.getProperty(CloudConnection.persistenceInfoKey);
        
        String createMapValue = CloudConnection.getCreateMapOption(props);
        
        // The file checks only run when the engine may have to write the schema file itself. That
        // means no persistenceInfo is set and the create-map option is not "Session" (compared
        // case-insensitively).
        boolean fileWriteMayBeNeeded = Strings.isEmpty(persistenceInfo) && !"Session".equalsIgnoreCase(createMapValue);
        
        if (fileWriteMayBeNeeded) {
            // No persistenceInfo to substitute, so we may need to write the unmapped-schema file to the location specified:
            
            File schemaFile = new File(fullPath);
            
            // A relative path is rejected only in this branch, and only when
            // isRelativeSchemaAllowed() says no.
            if (!schemaFile.isAbsolute() && !isRelativeSchemaAllowed()) {
                throw errors.create(7006, "08001");
            }
            
            if (schemaFile.exists()) {
                if (schemaFile.isDirectory()) {
                    throw errors.create(7007, "08001");
                }
            } else {
                // If it doesn't exist then make sure its folder exists or create it
                File folder = schemaFile.getParentFile();
                
                // A bare file name has no parent, so no folder check or creation happens for it.
                if (null != folder)
                    if (folder.exists()) {
                        if (!folder.isDirectory()) {
                            throw errors.create(7008, new String[]{folder.getPath()}, "08001");
                        }
                    } else {
                        try {
                            // Only an exception thrown by mkdirs() maps to error 7009. A false
                            // return value is not checked here.
                            folder.mkdirs();
                        } catch (Exception e) {
                            throw errors.create(7009, new String[]{folder.getPath()}, "08001");
                        }
                    }
            }
        }
        
        // Now cut off the trailing ".config" when setting the value, because that extension will always be appended later on rather than needed to be specified by the user:
        return fullPath.substring(0, fullPath.length() - extension.length());
    }
    
    public static void appendProperty(StringBuilder stringBuilder, String key, String value) {
        // A null value appends nothing at all, not even the key, so the property is simply absent
        // from the built string.
        if (null != value) {
            stringBuilder.append(key);
            stringBuilder.append("=");
            
            boolean containsSingleQuote = value.indexOf('\'') != -1;
            boolean containsDoubleQuote = value.indexOf('\"') != -1;
            // Unquoted output is used only when the value holds no quote, '=' or ';', so that it
            // cannot break the key=value; list. For example, ("k", "abc") appends k=abc;.
            if (!containsSingleQuote && !containsDoubleQuote && value.indexOf('=') == -1 && value.indexOf(';') == -1) {
                stringBuilder.append(value);
            } else if (!containsDoubleQuote) {
                stringBuilder.append('\"');
                stringBuilder.append(value);
                stringBuilder.append('\"');
            } else if (!containsSingleQuote) {
                stringBuilder.append('\'');
                stringBuilder.append(value);
                stringBuilder.append('\'');
            } else {
                // A value holding both quote kinds is single-quoted with each single quote
                // doubled. For example, it's "x" becomes 'it''s "x"'.
                stringBuilder.append('\'');
                int length = value.length();
                for (int i = 0; i < length; i++) {
                    char ch = value.charAt(i);
                    if (ch == '\'') {
                        stringBuilder.append("\'\'");
                    } else {
                        stringBuilder.append(ch);
                    }
                }
                stringBuilder.append('\'');
            }
            stringBuilder.append(";");
        }
    }
    
    /**
     * Converts a string to an upper-case "legal" java identifier; '@' is also kept after the first character.
     *
     * @param value - a string to legalize into a java identifier.
     * @return the converted string, DEFAULT_USER if nothing is left, or an empty string for empty input
     * @jddocgen
     */
    public static String toJavaIdentifier(String value) {
        // Empty or null input returns the empty string, which differs from DEFAULT_USER, the value
        // returned when input is present but has no usable characters.
        if (value == null || value.length() == 0)
            return DEFAULT_EMPTY;
        
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Characters are upper-cased before the identifier tests, so the result is always
            // upper case.
            ch = Character.toUpperCase(ch);
            // Until a valid start character is found, leading characters are dropped. '@' is
            // accepted only after the first kept character. For example, "1ab@c" gives "AB@C", and
            // "123" leaves nothing and gives DEFAULT_USER.
            if (sb.length() == 0) {
                if (Character.isJavaIdentifierStart(ch))
                    sb.append(ch);
            } else {
                if (Character.isJavaIdentifierPart(ch) || ch == '@')
                    sb.append(ch);
            }
        }
        
        if (sb.length() == 0)
            return DEFAULT_USER;
        
        return sb.toString();
    }
    
    /**
     * Character encoding used by the connection.
     *
     * @return "utf-8"
     * @jddocgen
     */
    @Override
    public String getCharacterEncoding() {
        return "utf-8";
    }

    @Override
    public boolean supportsUnicode() {
        return true;
    }
    
    /**
     * Load connection properties into the property list given and apply
     * them to the current connection.
     *
     * @param props
     * @param fullDbDir
     * @throws SQLException
     * @jddocgen
     */
    public final void loadProperties(Properties props, String fullDbDir) throws SQLException {
        // Build a list of common properties for Cloud:
        String timeLiteralZone = this.props.getProperty("timeLiteralDefaultTimezone");
        // The value is stored under the lower-cased key "timeliteraldefaulttimezone" in the given
        // Properties, not in this connection's own props.
        if (timeLiteralZone != null)
            props.put("timeLiteralDefaultTimezone".toLowerCase(), timeLiteralZone);
        
        String schemaView = this.props.getProperty("schemaview");
        int viewInt = 0;
        
        // The null check is needed because switching on a null String throws NullPointerException.
        // The match is case-sensitive, and any value other than "native" (1) or "normalized" (2)
        // gives 0.
        if (schemaView == null)
            viewInt = 0;
        else {
            switch (schemaView) {
                case "native":
                    viewInt = 1;
                    break;
                case "normalized":
                    viewInt = 2;
                    break;
            }
        }
        
        props.put("schemaview", Integer.toString(viewInt));
        
        PersistSettings settings = new PersistSettings(props);
        this.applyPersistSettings(settings, fullDbDir);
    }
    
    final void applyPersistSettings(PersistSettings settings, String fullDbDir) throws SQLException {
        String temp = props.getProperty(fetchSizeKey);
        
        try {
            // A missing, non-numeric or negative fetch size is rejected with 7005, because
            // parseInt throws NumberFormatException on null. Zero is accepted.
            fetchSize = Integer.parseInt(temp);
            if (fetchSize < 0) {
                throw errors.create(7005, new String[]{CloudConnection.fetchSizeKey}, "08001");
            }
        } catch (NumberFormatException nfe) {
            throw errors.create(7005, new String[]{CloudConnection.fetchSizeKey}, "08001");
        }
        
        temp = getStringProperty(transactionModeKey, TXN_MODE_NO_TRANSACTIONS);
        
        // Matching is case-insensitive. Any unrecognized or empty mode falls back to
        // NoTransactions rather than failing.
        if (temp.equalsIgnoreCase(TXN_MODE_BATCH_EMULATED)) {
            transactionMode = TXN_MODE_BATCH_EMULATED_VALUE;
        } else if (temp.equalsIgnoreCase(TXN_MODE_IGNORE)) {
            transactionMode = TXN_MODE_IGNORE_VALUE;
        } else {
            transactionMode = TXN_MODE_NO_TRANSACTIONS_VALUE;
        }
        
        temp = props.getProperty(enableScrollableResultSetsKey);
        if (temp != null) {
            try {
                scrollableResultSets = Integer.parseInt(temp);
                // only scroll insensitive (1) and scroll sensitive (3) are accepted
                if (scrollableResultSets != 1 &&
                        scrollableResultSets != 3)
                {
                    throw errors.create(7005, new String[]{CloudConnection.enableScrollableResultSetsKey}, "08001");
                }
            } catch (Exception ex) {
                throw errors.create(7005, new String[]{CloudConnection.enableScrollableResultSetsKey}, "08001");
            }
        }
        
        
        // This local value, not the stmtCallLimit field, is passed to the engine. The field only
        // supplies the fallback when the property is absent or not a number.
        int stmtCallLimit = getIntProperty(CloudConnection.stmtCallLimitKey, this.stmtCallLimit);
        
        String temp2 = getStringProperty(stmtCallLimitBehaviorKey, STMT_CALL_LIMIT_ERROR_ALWAYS);
        
        int stmtCallLimitBehavior;
        // Only "ReturnResults" (case-insensitive) selects behavior 2. Any other text, including
        // unknown values, selects 1, the same as STMT_CALL_LIMIT_ERROR_ALWAYS_VALUE.
        if (temp2.equalsIgnoreCase(STMT_CALL_LIMIT_RETURN_RESULTS))
            stmtCallLimitBehavior = 2;
        else
            stmtCallLimitBehavior = 1;
        
        boolean readonly = this.props.getBooleanProperty(CloudConnection.readOnlyKey);
        
        settings.putBoolean("shutdown", true);
        
        String lockFile = this.props.getProperty(persistenceInfoKey);
        // When persistenceInfo is set, the engine is told not to use a lock file.
        if (lockFile != null && lockFile.length() > 0) {
            settings.putString("hsqldb.lock_file", "false");
        }
        
        // These tuning values are forwarded as raw strings only when present. No range or number
        // check is done here.
        temp = props.getProperty(resultMemoryRowsKey);
        if (temp != null) {
            settings.putString("cloudresultmemoryrows", temp);
        }
        temp = props.getProperty(asyncQueueSizeKey);
        if (temp != null) {
            settings.putString("cloudasyncqueuesize", temp);
        }
        temp = props.getProperty(resultMemorySizeKey);
        if (temp != null) {
            settings.putString("cloudresultmemorysize", temp);
        }
        temp = props.getProperty(fetchMemorySizeKey);
        if (temp != null) {
            settings.putString("cloudfetchmemorysize", temp);
        }
        
        
        // A missing or non-numeric query evaluation mode falls back to 1.
        settings.putInt("cloudqueryevaluationmode", getIntProperty(queryEvaluationModeKey, 1));
        
        String temp3 = getStringProperty(sqlEngineModeKey, SQL_ENGINE_MODE_DIRECT);
        // Mode codes: direct 0, server 1, directserial 2, broker 3. An empty value means direct.
        // Unlike transaction mode, unknown text fails with 7005.
        if (temp3.equalsIgnoreCase(SQL_ENGINE_MODE_DIRECT)) {
            sqlEngineMode = 0;
        } else if (temp3.equalsIgnoreCase(SQL_ENGINE_MODE_SERVER)) {
            sqlEngineMode = 1;
        } else if (temp3.equalsIgnoreCase(SQL_ENGINE_MODE_DIRECT_SERIAL)) {
            sqlEngineMode = 2;
        } else if (temp3.equalsIgnoreCase(SQL_ENGINE_MODE_BROKER)) {
            sqlEngineMode = SQL_ENGINE_MODE_BROKER_VALUE;
        } else {
            throw errors.create(7005, new String[]{sqlEngineModeKey}, "08001");
        }
        
        // Host and port are read for every engine mode. The port defaults to 9001 and also falls
        // back to it when the value is not a number.
        int serverPort = getIntProperty(serverPortNumberKey, Integer.parseInt(DEFAULT_SERVER_PORT));
        String serverHost = getStringProperty(serverHostNameKey, DEFAULT_HOST);
        
        String enableStreaming = props.getProperty(enableStreamingKey);
        if (enableStreaming != null)
            settings.putString("cloudenablestreaming", enableStreaming);
        
        try {
            // The engine field must be assigned before addErrorsTo, because that method reads
            // warnings from this.engine.
            engine = SqlEngine.open(settings, fullDbDir, stmtCallLimit, stmtCallLimitBehavior, sqlEngineMode, serverHost, serverPort, readonly);
            addErrorsTo(errorCollector);
        } catch (EngineException ee) {
            throw toSQLExceptionFromError(ee);
        }
    }

    public int getIntProperty(String PropName, int def) {
        // A missing value or any parse failure, including an empty string, returns the default
        // without an error.
        String temp = props.getProperty(PropName);
        if (temp != null) {
            try {
                def = Integer.parseInt(temp);
            } catch (Exception ex) {
                //use default value
            }
        }
        return def;
    }
    
    final String getStringProperty(String PropName, String def) {
        String temp = props.getProperty(PropName);
        // An empty string is treated the same as an unset property.
        if (temp == null || temp.length() == 0)
            return def;
        else
            return temp;
    }
    
    /**
     * Set autocommit mode in the underlying database engine.
     *
     * @param autoCommit
     * @throws SQLException
     * @jddocgen
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            // Before the engine is opened or after close(), setting autocommit is silently
            // ignored.
            if (this.engine != null)
                engine.setAutoCommit(autoCommit);
        } catch (EngineException ee) {
            throw toSQLExceptionFromError(ee);
        }
    }
    
    /**
     * Implement commit () using SqlEngine's commit().
     * @throws SQLException
     */
    @Override
    protected void commit() throws SQLException {
        // In Ignore mode, commit is a no-op and engine warnings are not collected.
        if (transactionMode == TXN_MODE_IGNORE_VALUE)
            return;
        try {
            engine.commit();
            addErrorsTo(errorCollector);
        } catch (EngineErrorChain eec) {
            throw toSQLExceptionFromChain(eec);
        } catch (EngineException ee) {
            throw toSQLExceptionFromError(ee);
        }
    }
    
    /**
     * Implement rollback() using SqlEngine's rollback().
     * @throws SQLException
     */
    @Override
    protected void rollback() throws SQLException {
        
        // Rollback in Ignore mode is an error (SQLSTATE 25000), while commit in the same mode
        // silently does nothing.
        if (transactionMode == TXN_MODE_IGNORE_VALUE)
            throw this.errors.create(7002, "25000");
        try {
            engine.rollback();
            addErrorsTo(errorCollector);
        } catch (EngineException ee) {
            throw toSQLExceptionFromError(ee);
        }
    }
    
    /**
     * Implement startTransaction() using SqlEngine's setTransactional(false).
     * @throws SQLException
     */
    @Override
    protected void startTransaction() throws SQLException {
        // Ignore mode skips the engine entirely. NoTransactions refuses with SQLSTATE HYC00. Only
        // BatchEmulated reaches the engine.
        if (transactionMode == TXN_MODE_IGNORE_VALUE)
            return;
        if (transactionMode == TXN_MODE_NO_TRANSACTIONS_VALUE)
            throw errors.create(7001, "HYC00");
        
        try {
            engine.setTransactional(false);
            addErrorsTo(errorCollector);
        } catch (EngineErrorChain eec) {
            throw toSQLExceptionFromChain(eec);
        } catch (EngineException ee) {
            throw toSQLExceptionFromError(ee);
        }
    }
    
    /**
     * Implement endTransaction() using SqlEngine's setTransactional(true).
     * @throws SQLException
     */
    @Override
    protected void endTransaction() throws SQLException {
        // Unlike startTransaction, this runs in every transaction mode.
        try {
            engine.setTransactional(true);
            addErrorsTo(errorCollector);
        } catch (EngineErrorChain eec) {
            throw toSQLExceptionFromChain(eec);
        } catch (EngineException ee) {
            throw toSQLExceptionFromError(ee);
        }
    }
    
    /**
     * Returns true if scrollable result sets should be scroll sensitive.
     * Returns false if scrollable result sets should be scroll insensitive.
     *
     * @jddocgen
     */
    @Override
    protected boolean isScrollableSensitive() {
        // 3 means scroll sensitive. The only other accepted value is 1, which means scroll
        // insensitive.
        return (scrollableResultSets == 3);
    }
    
    /** Accessors. **/
    /**
     * Get the connection's fetch size.
     * @return fetch size.
     *
     * @jddocgen
     */
    final int getFetchSize() {
        return fetchSize;
    }
    
    /**
     * Get the connection's transaction mode.
     * @return transaction mode.
     *
     * @jddocgen
     */
    final int getTransactionMode() {
        return transactionMode;
    }
    
    /**
     * Set connection timezone.
     *
     * @param timezone
     * @jddocgen
     */
    protected void setTimeZone(String timezone) {
        // TimeZone.getTimeZone returns GMT for an unrecognized ID, so a bad value does not fail
        // here.
        calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
    }
    
    /**
     * Connection calendar, created with the default time zone if none was set.
     * @return
     *
     * @jddocgen
     */
    final Calendar getCalendar() {
        // The calendar is created lazily in the JVM default time zone unless setTimeZone was
        // called first.
        if (calendar == null)
            calendar = Calendar.getInstance();
        return calendar;
    }
    
    /**
     * Get product (database server) name.
     *
     * @return
     * @throws dratalix.autorestphoenix.api.PhoenixException
     * @jddocgen
     */
    public abstract String getProductName() throws PhoenixException;
    
    /**
     * Get product's driver version.
     *
     * @return
     * @throws dratalix.autorestphoenix.api.PhoenixException
     * @jddocgen
     */
    public abstract String getDriverVersion() throws PhoenixException;
    
    @Override
    protected String appendBuildId(String productVersion) {
        // "??" stays as the build id when cloud.properties cannot be loaded or has no buildid
        // entry.
        String buildId = "??";
        String cloudAppend = "";
        
        try {
            CloudResources anchor = new CloudResources();
            PropertiesLoader mgr = new PropertiesLoader(anchor.getClass(), "cloud.properties");
            Properties props = mgr.loadProperties();
            buildId = props.getProperty("buildid", buildId);
        } catch (ConfigurationException ignore) {
        }
        
        // Only the rebuilt parenthesized part is returned, and any text before '(' is dropped. For
        // example, with buildid 42, "1.2 (B17)" becomes " (C42.B17)". If there is no '(', indexOf
        // gives -1 and the whole version follows the prefix.
        cloudAppend = " (C" + buildId + ".";
        int start = productVersion.indexOf('(');
        
        return cloudAppend + productVersion.substring(start + 1);
    }
    
    /**
     * Converts an ResultError to an JDBC SQL Exception.
     * @param re the ResultError to convert.
     * @return a SQLException corresponding to re.
     *
     * @jddocgen
     */
    final SQLException toSQLExceptionFromResult(ResultError re) {
        return errors.create(6001, new String[]{re.getMessage()}, re.getSqlState(),
                re.getErrorCode(), null);
    }
    
    /**
     * Converts an EngineException to an JDBC SQL Exception.
     * @param ee the EngineException to convert.
     * @return a SQLException corresponding to ee.
     *
     * @jddocgen
     */
    final SQLException toSQLExceptionFromError(EngineException ee) {
        return errors.create(6001, new String[]{ee.getMessage()}, ee.getSqlState(),
                ee.getErrorCode(), ee);
    }
    
    /**
     * Converts an EngineErrorChain to a series of JDBC SQL Exceptions.
     * @param eec the EngineErrorChain to convert.
     * @return a SQLException corresponding to eec.
     *
     * @jddocgen
     */
    final SQLException toSQLExceptionFromChain(EngineErrorChain eec) {
        int sz = eec.size();
        SQLException next = null;
        
        // Walk the results backwards so each new exception can point at the one already built. The
        // final chain keeps the results in their original order. With two results this builds r1,
        // then r0 -> r1, and the head exception from the chain itself is prepended below, giving
        // ee -> r0 -> r1.
        for (int i = sz - 1; i >= 0; --i) {
            SQLException current = toSQLExceptionFromResult(eec.getResult(i));
            if (next != null)
                current.setNextException(next);
            next = current;
        }
        
        // The chain is itself an EngineException, so it heads the list and the per-result
        // exceptions follow it as next exceptions. An empty chain yields just this one exception.
        SQLException sqle = toSQLExceptionFromError(eec);
        if (next != null)
            sqle.setNextException(next);
        return sqle;
    }
    
    /**
     * Adds each of the SqlEngine's current exceptions to toCollector.
     * @param toCollector the ErrorCollector to add the Engine's current exceptions to.
     *
     * @jddocgen
     */
    final void addErrorsTo(ErrorCollector toCollector) {
        // Engine warnings are copied into the collector as error 6001 with the engine's message,
        // SQLSTATE and code. A null array adds nothing. The engine must be open.
        EngineException[] engineExceptions = engine.getErrors();
        if (engineExceptions == null)
            return;
        
        for (EngineException ee : engineExceptions) {
            toCollector.addError(6001, new String[]{ee.getMessage()}, ee.getSqlState(),
                    ee.getErrorCode());
        }
    }
    
    /**
     * Get message text.
     *
     * @param key
     * @return
     * @jddocgen
     */
    public abstract String getMessageText(int key);
    
    /**
     * Access to the underlying Engine. For driver types below this level.
     * @return underlying sql engine object
     *
     * @jddocgen
     */
    public SqlEngine getEngine() {
        return engine;
    }
    
    @Override
    public Attribute createDataHandler(int jdbcType, ColumnDescriptor cd) {
        // Choose a specific value handler for the driver's own type codes, otherwise use the base handler:
        switch (jdbcType) {
            // Type codes 51 through 61 get driver-specific handlers. The column descriptor is read
            // only for 53 (scale), 59 and 60 (precision). All other codes go to the base handler.
            case 51:
                return new ShortValue(config);
            case 52:
                return new NumberValue(config);
            case 53:
                return new IntegerValue(config, cd.getScale());
            case 54:
                return new DoubleValue(config);
            case 55:
                return new BitValue(config);
            case 56:
                return new StringValue(config);
            case 57:
                return new BinaryValue(config);
            case 58:
                return new TimestampValue(config);
            case 59:
                return new TimestampValue2(config, cd.getPrecision());
            case 60:
                return new TimeValue(config, cd.getPrecision());
            case 61:
                return new BooleanValue(config);
            default:
                return super.createDataHandler(jdbcType, cd);
        }
    }
    
    public static String getCreateMapOption(Properties newProps) {
        String createMapValue;
        
        // Lookup order is createmap, cloudcreatemap, createdb, then cloudcreatedb. An empty value
        // counts as unset, and null is returned if none is set.
        createMapValue = newProps.getProperty(createMapKey);
        if (Strings.isEmpty(createMapValue))
            createMapValue = newProps.getProperty("cloudcreatemap");
        if (Strings.isEmpty(createMapValue))
            createMapValue = newProps.getProperty(createDbKey);
        if (Strings.isEmpty(createMapValue))
            createMapValue = newProps.getProperty("cloudcreatedb");
        return createMapValue;
    }
}
