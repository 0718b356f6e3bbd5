package dratalix.autorestphoenix.api.props;

import java.util.ResourceBundle;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.auth.AuthMethod;
import dratalix.autorestphoenix.api.auth.AuthType;
import dratalix.autorestphoenix.api.auth.NoAuthMethod;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.jdbc.autorestbase.ConnectionTarget;
import dratalix.jdbc.autorestbase.PropertyKey;

/**
 * Base for driver property sets: all drivers start from one shared default table, and each
 * instance holds its own store built from it and filled from the subclass's resource bundle.
 */
public abstract class ConnectionProperties2 
{
	/**
	 * Set once in the constructor and never reassigned; getSettings hands out this same object, so
	 * changes through it affect this connection.
	 */
	private final PropertyStore connectionSettings;

	/**
	 * Authentication keys and defaults
	 */
	public static final String authenticationMethodKey = "authenticationmethod";
	/**
	 * Computed from the enum at class load, so unlike the string literals here it is not a
	 * compile-time constant.
	 */
	public static final String defaultAuthenticationMethod = AuthType.None.toString();
	
	/**
	 * User hash is a value that can be filled into cache keys to isolate users from
	 * each other, by default it is just the user identifier.
	 */
	public static final String userHashKey = "_userhash";
	
	/**
	 * Cached empty string
	 */
	public static final String emptyString = "";
	
	/**
	 * basic authentication header
	 */
	public static final String authHeaderKey = "authheader";
	/**
	 * authentication parameter
	 */
	public static final String authParamKey = "authparam";
	
	/**
	 * Security token for the request
	 */
	public static final String securityTokenKey = "securitytoken";
	
	/**
	 * bulk data load and batch settings
	 */
	public static final String bulkLoadBatchSizeKey = "bulkloadbatchsize";
	/**
	 * Each of these index constants must equal the value's position in its values array;
	 * reordering the array without updating them breaks lookups by index.
	 */
	public static final int defaultBulkLoadBatchSize = 10000;
	
	/**
	 * Connection properties for the caching system
	 */
	public static final String createMapKey = "createmap";
	/** Create Cache mapping if the mapping instance doesn't exist */
	public static final String createMapNotExist = "NotExist";
	/** Always create a new Cache mapping instance */
	public static final String createMapForceNew = "ForceNew";
	public static final String createMapNo = "No";
	/** Create the cache mapping for this session only */
	public static final String createMapSession = "Session";
	/** Set of possible values for createMap */
	public static final String[] createMapValues = new String[] { createMapNotExist, createMapForceNew, createMapNo, createMapSession };
	/** Index into createMapValues */
	public static final int createMapNotExistIndex = 0;
	/** Index into createMapValues */
	public static final int createMapForceNewIndex = 1;
	/** Index into createMapValues */
	public static final int createMapNoIndex = 2;
	/** Index into createMapValues */
	public static final int createMapSessionIndex = 3;
	/** Default value for NoSql connection option createMap */
	public static final String defaultCreateMap = createMapNotExist;	
	
	public static final String d2cDataStoreIdKey = "d2cdatastoreid";
	
	/**
	 * Database name if this is relevant
	 */
	public static final String databaseNameKey = "databaseName";
	
	/**
	 * Connection properties for rounding/truncation
	 */
	public static final String decimalRoundingMethodKey = "decimalRoundingMethod";
	/** Keep given values without truncation or rounding */
	public static final String decimalRoundingKeep = "keep";
	/** Round a number that has more decimal places than the field can handle */
	public static final String decimalRoundingRound = "round";
	/** Truncate a number that has more decimal places than the field can handle */
	public static final String decimalRoundingTruncate = "truncate";
	/** Throw an error on truncation */
	public static final String decimalRoundingError = "error";
	/** Set of possible values for decimalRoundingMethodKey */
	public static final String[] decimalRoundingValues = new String[] { decimalRoundingKeep, decimalRoundingRound, decimalRoundingTruncate, decimalRoundingError };
	/** Default value for rounding method */
	public static final String defaultDecimalRoundingMethod = decimalRoundingRound;
	/** Index into decimalRoundingValues */
	public static final int decimalRoundingKeepIndex = 0;
	/** Index into decimalRoundingValues */
	public static final int decimalRoundingRoundIndex = 1;
	/** Index into decimalRoundingValues */
	public static final int decimalRoundingTruncateIndex = 2;
	/** Index into decimalRoundingValues */
	public static final int decimalRoundingErrorIndex = 3;
	
	/**
	 * Connection properties for decimal to double rounding
	 */
	public static final String enforceDecimalDoubleRoundingKey = "enforceDecimalDoubleRounding";
	public static final boolean defaultEnforceDecimalDoubleRounding = true;
	
	/**
	 * Connection properties for truncation, applied to strings and binaries
	 */
	public static final String stringTruncationMethodKey = "stringTruncationMethod";
	/** Keep the data as-is, use with caution */
	public static final String stringTruncationKeep = "keep";
	/** Replace long data with NULL instead of truncating */
	public static final String stringTruncationAsNull = "asnull";
	/** Truncate the strings if it's too long */
	public static final String stringTruncationTruncate = "truncate";
	/** Error on truncation */
	public static final String stringTruncationError = "error";
	
	/**
	 * Binary truncation below has no truncate option, so its error index is 2 while the string
	 * error index here is 3; the two sets of indices cannot be used for each other.
	 */
	public static final String defaultStringTruncationMethod = stringTruncationTruncate;
	public static final String[] stringTruncationValues = new String[] { stringTruncationKeep, stringTruncationAsNull, stringTruncationTruncate, stringTruncationError };
	
	/**
	 * Must follow the order of stringTruncationValues: keep, asnull, truncate, error.
	 */
	public static final int stringTruncationKeepIndex = 0;
	public static final int stringTruncationAsNullIndex = 1;
	public static final int stringTruncationTruncateIndex = 2;
	public static final int stringTruncationErrorIndex = 3;
	
	public static final String binaryTruncationMethodKey = "binaryTruncationMethod";
	public static final String binaryTruncationKeep = "keep";
	public static final String binaryTruncationAsNull = "asnull";
	public static final String binaryTruncationError = "error";
	
	public static final String defaultBinaryTruncationMethod = binaryTruncationKeep;
	public static final String[] binaryTruncationValues = new String[] { binaryTruncationKeep, binaryTruncationAsNull, binaryTruncationError };
	
	/**
	 * Must follow the order of binaryTruncationValues: keep, asnull, error.
	 */
	public static final int binaryTruncationKeepIndex = 0;
	public static final int binaryTruncationAsNullIndex = 1;
	public static final int binaryTruncationErrorIndex = 2;
	
	/**
	 * Define the fetch size as a connection property instead of a statement property
	 */
	public static final String fetchSizeKey = "fetchsize";
	public static final int defaultFetchSize = 100;
	
	public static final String httpCacheSizeKey = "httpCacheSize";
	/**
	 * Registered with the range 0 to 2^37 (137438953472 = 128 × 2^30) and no ZeroValueDefaulter,
	 * so 0 stays 0.
	 */
	public static final long defaultHttpCacheSize = 0;
	
	public static final String httpCacheTimeoutKey = "httpCacheTimeout";
	/**
	 * Registered with the range 0 to 3600 (60 × 60), so the default 0 sits at the bottom of the
	 * range.
	 */
	public static final int defaultHttpCacheTimeout = 0;
	
	public static final String httpCacheShareKey = "httpCacheShare";
	public static final boolean defaultHttpCacheShare = false;

	public static final String logConfigFileKey = "logconfigfile";
	/**
	 * refresh the active schema
	 */
	public static final String refreshSchemaKey = "refreshschema";
	public static final boolean defaultRefreshSchema = false;
	
	/**
	 * password property
	 */
	public static final String passwordKey = "password";
			
	/**
	 * HTTP proxy related properties
	 */
	public static final String proxyHostKey = "proxyhost";
	public static final String defaultProxyHost = emptyString;
	public static final String proxyPasswordKey = "proxypassword";
	public static final String proxyPortKey = "proxyport";
	public static final int defaultProxyPort = 0;
	public static final String proxyUserKey = "proxyuser";
	public static final String defaultProxyUser = emptyString;
	
	/**
	 * Connection Read Ahead
	 */
	public static final String readAheadKey = "readahead";
	
	/**
	 * Read Only Connection property
	 */
	public static final String readOnlyKey = "readonly";
	
	/**
	 * Records rest sink events if they have not been previously recorded through the attached
	 * execution sink.
	 */
	public static final String recordRestEventsKey = "recordrestevents";
	public static final boolean defaultRecordRestEvents = false;

	/**
	 * Refresh the dirty cache data
	 */
	public static final String refreshDirtyCacheKey = "refreshdirtycache";
	public static final boolean defaultRefreshDirtyCache = true;
	
	/**
	 * Schema mapping property
	 */
	public static final String schemaMapKey = "schemamap";
	
	/**
	 * schemaview selects which view of the attached system is exposed.
	 */
	public static final String schemaViewKey = "schemaview";
	public static final String schemaViewBoth = "both";
	public static final String schemaViewNative = "native";
	public static final String schemaViewNormalized = "normalized";
	public static final String[] schemaViewValues = new String[] { schemaViewBoth, schemaViewNative, schemaViewNormalized };
	/**
	 * Must follow the order of schemaViewValues: both, native, normalized.
	 */
	public static final int schemaViewBothIndex = 0;
	public static final int schemaViewNativeIndex = 1;
	public static final int schemaViewNormalizedIndex = 2;
	public static final String defaultSchemaView = schemaViewBoth;
	
	/**
	 * Count of number of statement request
	 */
	public static final String stmtCallLimitKey = "stmtcalllimit";
	/**
	 * stmtCallRequestLimitBehavior defines the default behavior of a connection when the
	 * limit of statement calls have been exceeded.  
	 */
	public static final String stmtCallLimitBehaviorKey = "stmtcalllimitbehavior";
	/** Return the 	accumulated results, a valid response */
	public static final String stmtCallLimitReturnResults = "ReturnResults";
	/** Always return an error */
	public static final String stmtCallLimitErrorAlways = "ErrorAlways";
	/**
	 * Private, unlike the other value arrays; it is only used when registering
	 * stmtCallLimitBehaviorKey below.
	 */
	private static final String[] stmtCallLimitValues = new String[] { stmtCallLimitReturnResults, stmtCallLimitErrorAlways };
	public static final String defaultStmtCallLimitBehavior = stmtCallLimitErrorAlways;

	/**
	 * Time literal default timezone indicates how time and timestamp 
	 * literals should be interpreted, values include local and UTC.
	 */
	public static final String timeLiteralDefaultTimezoneKey = "timeLiteralDefaultTimezone";
	/**
	 * There are no index constants for these values, so callers compare the strings themselves.
	 */
	public static final String timeLiteralUtc = "UTC";
	public static final String timeLiteralLocal = "local";
	public static final String[] timeLiteralValues = new String[] {  timeLiteralUtc, timeLiteralLocal };
	public static final String defaultTimeLiteralTimezone = timeLiteralLocal;
	
	/**
	 * User property
	 */
	public static final String userKey = "user";
	
	/** domain for user account */
	public static final String domainKey = "domain";
	
	/**
	 * WS Fetch size property
	 */
	public static final String wsFetchSizeKey = "wsfetchsize";
	/**
	 * The default equals the maximum, so with ZeroValueDefaulter a value of 0 becomes 2000, the
	 * top of the 0..2000 range.
	 */
	public static final int defaultWsFetchSize = 2000;
	public static final int maxWsFetchSize = 2000;

	/**
	 * WS Connection Pool Size
	 */
	public static final String wsPoolSizeKey = "wspoolsize";
	/**
	 * Registered with ZeroValueDefaulter, so an explicit 0 is turned back into 1.
	 */
	public static final int defaultWsPoolSize = 1;
	
	/**
	 * WS Retry count
	 */
	public static final String wsRetryCountKey = "wsretrycount";
	public static final int defaultWsRetryCount = 0;

	/**
	 * Web Service Timeout
	 */
	public static final String wsTimeoutKey = "wstimeout";
	/**
	 * 2147483 is Integer.MAX_VALUE (2147483647) divided by 1000, rounded down, so the largest
	 * allowed value times 1000 still fits in an int.
	 */
	public static final int maxWsTimeout = 2147483;
	public static final int defaultWsTimeout = 120;
	
	/**
	 * Transaction modes indicate if transactions should be supported as part of
	 * a connection.
	 */
	public static final String transactionModeKey = "transactionmode";
	/** Ignore transactions, attempts to begin or end a transaction are ignored */
	public static final String transactionModeIgnore = "Ignore";
	/** No transaction mode */
	public static final String transactionModeNoTransactions = "NoTransactions";
	/** Set of possible values for transactionMode */
	public static final String[] transactionModeValues = new String[] { transactionModeIgnore, transactionModeNoTransactions };
	/** Default value for NoSql connection option transactionMode */
	public static final String defaultTransactionMode = transactionModeNoTransactions;
	
	/**
	 * Values for OAuth authentication
	 */
	public static final String clientIdKey = "clientid";
	public static final String clientSecretKey = "clientsecret";
	public static final String accessTokenKey = "accesstoken";
	public static final String refreshTokenKey = "refreshtoken";
	public static final String oauthCodeKey = "oauthcode";
	public static final String scopeKey = "scope";
	/** authUri -- the API endpoint that is called to perform authentication */
	public static final String authUriKey = "authuri";
	/** tokenUri -- the API endpoint that is called to refresh access tokens */
	public static final String tokenUriKey = "tokenuri";
	/** redirectUri is used for the logoff process in OAuth */
	public static final String redirectUriKey = "redirecturi";
	/** uri called to request the underlying service logoff the client */
	public static final String logoffUriKey = "logoffuri";

	/**
	 * sampleset property is designed for use inside of a driver that isn't using our
	 * REST architecture, but needs to establish a schema based on representative data
	 * from on oData service.  The sampleset is that set of data that the driver will
	 * process.
	 */
	public static final String sampleSetKey = "sampleset";
	
	/**
	 * Default options for queries -- this property allows a driver or component to define
	 * the default paging, etc... parameters for the driver.
	 */
	public static final String defaultQueryOptionsKey = "defaultqueryoptions";
	
	/**
	 * server name vs server path properties
	 */
	public static final String serverNameKey = "serverName";
	public static final String portNumberKey = "portNumber";
	/**
	 * Two separate defaults; which one applies depends on the encryption in use.
	 */
	public static final int defaultHttpPort = 80;
	public static final int defaultHttpsPort = 443;
	
	/**
	 * Encryption related properties
	 */
	public static final String encryptionMethodKey = "encryptionmethod";
	/** SSL encryption */
	public static final String encryptionMethodSsl = "SSL";
	/** No encryption method */
	public static final String encryptionMethodNoEncryption = "noEncryption";
	
	/**
	 * Some interfaces use a servername/server path approach instead of a serverName/portNumber approach --
	 * if this is used the following property will contain the remaining elements of the path not used
	 * by name/port.
	 */
	public static final String serverPathKey = "serverpath";
	
	/**
	 * Crypto protocol version property
	 */
	public static final String cryptoProtocolVersionKey = "cryptoprotocolversion";
	
	/**
	 * Debug the driver by recording or playing back test responses based on the
	 * setting of these values.
	 */
	public static final String debugRecordKey = "debugrecord";
	public static final String debugPlaybackKey = "debugplayback";
	
	/**
	 * Pre-execute correlated parameters before processing statements
	 */
	public static final String preExecuteCorrelatedKey = "preexecutecorrelated";
	public static final boolean defaultPreExecuteCorrelated = false;

	/**
	 * Inject IN clause
	 */
	public static final String injectInClauseKey = "injectinclause";
	public static final boolean defaultInjectInClause = false;
	
	/**
	 * Limit on in clause parameters
	 */
	public static final String inValuesLimitKey = "invalueslimit";
	public static final int defaultInValuesLimit = 100;
	
	/** trust store path */
	public static final String trustStoreKey = "truststore";
	
	/** trust store password */
	public static final String trustStorePasswordKey = "truststorepassword";
	
	/** key store path */
	public static final String keyStoreKey = "keystore";
	
	/**
	 * keystore password
	 */
	public static final String keyStorePasswordKey = "keystorepassword";

	/**
	 * key password
	 */
	public static final String keyPasswordKey = "keypassword";
	
	/**
	 * True means that the SSL certificate must be in the keystore supplied.
	 * False means that SSL certificates will be accepted regardless.
	 */
	public static final String validateServerCertificateKey = "validateservercertificate";
	public static final boolean defaultValidateServerCertificate = true;
	
	/**
	 * Length of time that an attempt to establish a connection will wait before 
	 * returning a login timeout exception.
	 */
	public static final String loginTimeoutKey = "loginTimeout";
	/**
	 * 86400 is 24 × 60 × 60. The loginTimeout registration repeats this literal instead of using
	 * the constant, so change both together.
	 */
	public static final int maxLoginTimeout = 86400;

	/**
	 * Default property table, this contains the values used to load the various controlling properties
	 * for parsing and/or normalizing the connection string.
	 */
	private static final PropertyStore defaultSettings = new PropertyStore();
	
	/**
	 * Static initializers run in textual order, so defaultSettings and every values array used
	 * here must be declared above this block.
	 */
	static
	{
		// Each registered name carries a short form after the '|' separator; keep the short forms
		// unique across the table.
		defaultSettings.register(authHeaderKey + "|AH", false, false, false, emptyString, null);
		defaultSettings.register(authParamKey + "|AP", false, false, false, emptyString, null);
		
		defaultSettings.register(binaryTruncationMethodKey + "|BTM", true, true, false, defaultBinaryTruncationMethod, binaryTruncationValues, null);
		defaultSettings.register(bulkLoadBatchSizeKey + "|BLBS", false, false, false, defaultBulkLoadBatchSize, null);
		defaultSettings.register(createMapKey + "|CM", false, false, false, defaultCreateMap, createMapValues, null);
		defaultSettings.register(cryptoProtocolVersionKey + "|CPV", false, false, false, "", null);
		
		// Registered without a short form, and with an int default of 0.
		defaultSettings.register(d2cDataStoreIdKey, false, false, false, 0, null);

		// This key has no public constant, so only the literal name refers to it.
		defaultSettings.register("configoptions|CFGO", false, false, false, "", null);
		
		// Fields with a normalizer pass the handler instance; null means no normalization step.
		defaultSettings.register(databaseNameKey + "|DB", true, true, false, "", DefaultValueFiller.INSTANCE);
		// Both debug keys share one handler that rewrites both keys on each call, so a second call
		// sees paths that are already absolute or already emptied.
		defaultSettings.register(debugPlaybackKey + "|DDPB", false, false, false, "", DebugPathHandler.instance);
		defaultSettings.register(debugRecordKey + "|DDRE", false, false, false, "", DebugPathHandler.instance);
		defaultSettings.register(decimalRoundingMethodKey + "|DRM", true, true, false, defaultDecimalRoundingMethod, decimalRoundingValues, null);
		// Uses the literal true instead of defaultEnforceDecimalDoubleRounding; keep the two in
		// step.
		defaultSettings.register(enforceDecimalDoubleRoundingKey + "|EDDR", false, false, false, true, null);
		
		defaultSettings.register(httpCacheShareKey + "|HCSH", true, false, false, defaultHttpCacheShare, null);
		// Upper bound 137438953472 is 2^37; the L suffixes are required because it does not fit in
		// an int.
		defaultSettings.register(httpCacheSizeKey + "|HCSZ", true, false, false, defaultHttpCacheSize, 0L, 137438953472L, null);
		defaultSettings.register(httpCacheTimeoutKey + "|HCTO", true, false, false, defaultHttpCacheTimeout, 0, 3600, null);
		
		// No range is given here, so only zero is replaced (by 100); negative values are left to
		// other checks.
		defaultSettings.register(fetchSizeKey + "|FS", false, false, false, defaultFetchSize, ZeroValueDefaulter.instance);

		defaultSettings.register(inValuesLimitKey + "|IVL", false, false, false, defaultInValuesLimit, null);
		defaultSettings.register(injectInClauseKey + "|INC", false, false, false, defaultInjectInClause, null);
		
		// The short overload is used for every password, secret and token entry in this table: KP,
		// KSP, PWD, PXPW, ST and TSP.
		defaultSettings.register(keyPasswordKey + "|KP", true, null);
		// The casts pick the overload with a String default and a normalizer; without them a bare
		// null could match more than one overload.
		defaultSettings.register(keyStoreKey + "|KS", true, true, false, (String)null, (ValueNormalizer)null);
		defaultSettings.register(keyStorePasswordKey + "|KSP", true, null);

		defaultSettings.register(logConfigFileKey + "|LGCF", false, false, false, "ddlogging.properties", null);
		// Range 0..86400 written as a literal; it must match maxLoginTimeout.
		defaultSettings.register(loginTimeoutKey + "|LT", false, false, false, 0, 0, 86400, null);
		
		// Only the password entry carries RequiredPropertyChecker in this table.
		defaultSettings.register(passwordKey + "|PWD", true, RequiredPropertyChecker.INSTANCE);
		defaultSettings.register(preExecuteCorrelatedKey + "|PEC", false, false, false, defaultPreExecuteCorrelated, null);
		defaultSettings.register(proxyHostKey + "|PXHN", false, false, false, defaultProxyHost, null);
		defaultSettings.register(proxyPasswordKey + "|PXPW", true, null);
		// 0..65535 is the full TCP port range; the default 0 lies at its lower bound.
		defaultSettings.register(proxyPortKey + "|PXPT", false, false, false, defaultProxyPort, 0, 65535, null);
		defaultSettings.register(proxyUserKey + "|PXUN", false, false, false, defaultProxyUser, null);
		
		// Read ahead is limited to 0..100 with a default of 0.
		defaultSettings.register(readAheadKey + "|RA", false, false, false, 0, 0, 100, null);
		defaultSettings.register(readOnlyKey + "|RO", false, false, false, false, null);
		defaultSettings.register(recordRestEventsKey + "|DDRX", false, false, false, defaultRecordRestEvents, null);

		defaultSettings.register(refreshDirtyCacheKey + "|RDC", true, false, false, defaultRefreshDirtyCache, null);
		defaultSettings.register(refreshSchemaKey + "|RS", false, false, false, defaultRefreshSchema, null);
		
		defaultSettings.register(securityTokenKey + "|ST", true, null);
		defaultSettings.register(stmtCallLimitKey + "|SCL", false, false, false, 0, null);
		defaultSettings.register(stmtCallLimitBehaviorKey + "|SCLB", false, false, false, defaultStmtCallLimitBehavior, stmtCallLimitValues, null);
		defaultSettings.register(stringTruncationMethodKey + "|STM", true, true, false, defaultStringTruncationMethod, stringTruncationValues, null);
		
		defaultSettings.register(timeLiteralDefaultTimezoneKey + "|TLTZ", false, false, false, defaultTimeLiteralTimezone, timeLiteralValues, null);
		defaultSettings.register(transactionModeKey + "|TM", false, false, false, defaultTransactionMode, transactionModeValues, null);
		
		defaultSettings.register(trustStoreKey + "|TS", true, true, false, (String)null, (ValueNormalizer)null);
		defaultSettings.register(trustStorePasswordKey + "|TSP", true, null);
		// Registered without a short form, unlike most entries.
		defaultSettings.register(userKey, true, true, false, "", null);

		defaultSettings.register(schemaMapKey + "|SMP", true, true, false, "", null);
		defaultSettings.register(schemaViewKey + "|SVW", false, false, false, defaultSchemaView, schemaViewValues, null);
		defaultSettings.register(validateServerCertificateKey + "|VSC", false, false, false, defaultValidateServerCertificate, null);

		// Range 0..maxWsFetchSize with a zero-replacing normalizer, so 0 becomes
		// defaultWsFetchSize.
		defaultSettings.register(wsFetchSizeKey + "|WSFS", false, false, false, defaultWsFetchSize, 0, maxWsFetchSize, ZeroValueDefaulter.instance);
		defaultSettings.register(wsPoolSizeKey + "|WSPS", false, false, false, defaultWsPoolSize, 0, 1000, ZeroValueDefaulter.instance);
		defaultSettings.register(wsRetryCountKey + "|WSRC", false, false, false, defaultWsRetryCount, null);
		// Maximum is maxWsTimeout; the default 120 must stay within 0..maxWsTimeout.
		defaultSettings.register(wsTimeoutKey + "|WST", false, false, false, defaultWsTimeout, 0, maxWsTimeout, null);
	}
	
	/**
	 * Creates the connection settings from the defaults and loads the named
	 * resource bundle into them.
	 */
	protected ConnectionProperties2(String bundleName)
	{
		// The store must exist before the bundle is loaded into it. ResourceBundle.getBundle
		// throws MissingResourceException when the bundle name is not found, so construction
		// fails.
		connectionSettings = newSettings();
		connectionSettings.loadBundle(ResourceBundle.getBundle(bundleName));
	}

	/**
	 * The base class offers only NoAuthMethod; subclasses override this to add their methods. A
	 * new array is built on every call.
	 */
	public AuthMethod[] getAuthenticationMethods() 
	{
		return new AuthMethod[] { new NoAuthMethod() };
	}
	
	//-------------------------------------------------------------------------
	//
	//		Creation and Propagation Methods
	//
	//-------------------------------------------------------------------------
	/**
	 * newSettings creates a new PropertyStore that starts with the core properties
	 * that are a superset of all supported properties.
	 */
	public static PropertyStore newSettings()
	{
		// Returns a new PropertyStore object each call, so no two connections hold the same store
		// instance.
		return new PropertyStore(defaultSettings);
	}
	
	public void applyTo(ConnectionTarget target)
	{
		connectionSettings.apply(target);
	}
	
	/**
	 * resolveValue fetches the value passed to the connection (or its representation through
	 * the default lookups).
	 */
	public String resolveValue(PropertyKey key, boolean convertedKey)
	{
		return this.connectionSettings.lookup(key, convertedKey);
	}
	
	/**
	 * @return a handle to the settings controlling this connection, this is done to
	 * avoid retype the settings in various places.
	 */
	public PropertyStore getSettings()
	{
		// The live store is returned, not a copy, so edits made by callers change this
		// connection's settings.
		return this.connectionSettings;
	}
	
	public ConnectionProperties resolveParameter(JdbcDialect dialectInfo, String uri)
	{
		return this.connectionSettings.resolve(dialectInfo, uri, null);
	}
	

	//-------------------------------------------------------------------------
	//
	//		Property Accessors
	//
	//-------------------------------------------------------------------------

	/**
	 * hasProperty returns TRUE if the property is set.
	 */
	public boolean hasProperty(String name)
	{
		// Only a null from get counts as unset; any stored value, including an empty one, counts
		// as set.
		return (this.connectionSettings.get(name) != null);
	}

	/**
	 * getAuthenticationMethod returns the AuthMethod instance for the
	 * name passed in.  If no such authentication exists then the default NoAuthMethod is returned.
	 */
	public AuthMethod getAuthenticationMethod(String name)
	{
		// When authenticationMethodKey is not set at all, every name, even a valid one, yields
		// NoAuthMethod.
		if (hasProperty(authenticationMethodKey))
		{
			// "null" and "auto" are matched ignoring case, the same as an empty name.
			if (Strings.isEmpty(name) || name.equalsIgnoreCase("null") || name.equalsIgnoreCase("auto"))
			{
				// an unspecified or automatic choice falls back to the configured authentication method.
				name = ConnectionProperties.resolveAlias(getSettings().get(authenticationMethodKey));
			}

			// Names are compared ignoring case. A resolved name that matches no plugin falls
			// through to NoAuthMethod.
			for (AuthMethod plugin : getAuthenticationMethods())
				if (plugin.getName().equalsIgnoreCase(name))
					return plugin;
		}

		// else this just returns the driver default authentication value if none is selected.
		return new NoAuthMethod();
	}
	
	/**
	 * implements the logic required to generate a user hash and store it in the properties.
	 */
	public static class UserHashHandler implements ValueNormalizer
	{
		/**
		 * If the user has a value fill in user otherwise remove the hash.
		 */
		@Override
		public void normalize(JdbcDialect dialectInfo, GroupSpec spec, ConnectionProperties property)
		{
			// The hash is the user name itself, so two connections with the same user share cache
			// keys.
			String user = property.getUser();
			
			if (user != null && user.length() > 0)
			{
				property.set(userHashKey, (Object)user);
			}
			else
			{
				// Removing the hash on an empty user keeps a hash from an earlier user from
				// staying in the properties.
				property.remove(userHashKey);
			}
		}

		@Override
		public void postProcess(JdbcDialect dialectInfo, GroupSpec spec, ConnectionProperties property)
		{
			// nothing happens here
		}
	}

}
