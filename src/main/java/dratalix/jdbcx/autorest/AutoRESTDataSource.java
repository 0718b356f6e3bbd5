/*
 * Holds the REST connection settings (OAuth endpoints and tokens, proxy, web-service fetch, pool,
 * retry and timeout values) on top of CloudDataSource. The settings leave the object in two ways.
 * implAddProperties writes them into a JNDI Reference under lowercase keys, and
 * AutoRESTDataSourceFactory reads those keys back into the fields. implGetPropertyNameValuePairs
 * renders every setting as name=value text. Fields take their defaults from their initializers,
 * and several are written to the reference only when a test against that default passes. When the
 * loader finds no key, the field keeps its initializer value.
 */
package dratalix.jdbcx.autorest;

import java.sql.SQLException;

import javax.naming.Reference;

import dratalix.autorestphoenix.jdbcx.CloudDataSource;

/**
 * AutoRESTDataSource is a DataSource class for connecting to REST.
 *
 */
public class AutoRESTDataSource extends CloudDataSource
{

    /**
     * A fixed serial version keeps serialized instances readable across builds, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The fields are package-private so AutoRESTDataSourceFactory can assign them directly while
     * loading a reference, without going through the setters. String fields with no initializer
     * start as null.
     */
    String			accessToken;
    String 			authHeader;
    String 			authParam;
    String          clientId;
    String          clientSecret;
    /**
     * The initializer values here are paired with the literals tested in implAddProperties. A
     * property skipped there is restored by the loader only through these initializers.
     */
    String 		    encryptionMethod = "SSL";
    String 		    oauthAuthUri;
    String          oauthCode;
    String          oauthLogoffUri;
    String          oauthRedirUri;
    String          oauthScope;
    String          oauthTokenUri;
    String          proxyHost        = "";
    String          proxyPassword;
    /**
     * A boxed Integer. implAddProperties and implGetPropertyNameValuePairs unbox it, so a null set
     * through setProxyPort throws NullPointerException in both.
     */
    Integer         proxyPort 		 = 0;
    String          proxyUser        = "";
    Boolean         refreshSchema    = false;
    String          refreshToken;
    String          securityToken;
    String          serverPath = "";
    /**
     * These defaults must stay equal to the literals 10000, 1, 5 and 120 tested in
     * implAddProperties. Otherwise a changed value equal to an old literal would be left out of
     * the reference, and a reload would replace it with the new default.
     */
    Integer         wsFetchSize = 10000;
    Integer         wsPoolSize = 1;
    Integer         wsRetryCount = 5;
    Integer         wsTimeout = 120;

    public AutoRESTDataSource()
    {
        super();
        // createmap and readahead live in the CloudDataSource fields, which write and load them;
        // only the default differs here.
        setCreateMap("Session");
    }

    /**
     * Adds the AutoREST properties to the reference.
     * @param ref	jndi reference.
     */
    @Override
    protected void implAddProperties(Reference ref)
    {
        // The base properties are added first, and the AutoREST keys follow. The key names must
        // match the ones AutoRESTDataSourceFactory looks up, such as "authuri" for oauthAuthUri
        // and "redirecturi" for oauthRedirUri.
        super.implAddProperties(ref);

        upsertReference(ref, "accesstoken", accessToken);
        upsertReference(ref, "authheader", authHeader);
        upsertReference(ref, "authparam", authParam);
        upsertReference(ref, "clientid", clientId);
        upsertReference(ref, "clientsecret", clientSecret);
        if (encryptionMethod != "SSL") {
        	upsertReference(ref, "encryptionmethod", encryptionMethod);
        }
        upsertReference(ref, "authuri", oauthAuthUri);
        upsertReference(ref, "oauthcode", oauthCode);
        upsertReference(ref, "logoffuri", oauthLogoffUri);
        upsertReference(ref, "redirecturi", oauthRedirUri);
        upsertReference(ref, "scope", oauthScope);
        upsertReference(ref, "tokenuri", oauthTokenUri);
        if (proxyHost != "") {
        	upsertReference(ref, "proxyhost", proxyHost);
        }
        upsertReference(ref, "proxypassword", proxyPassword);
		// The Integer is unboxed for a numeric comparison. A port of 8080 is written as the string
		// "8080", which the loader parses back. A port of 0 writes nothing, and a reload keeps the
		// initializer value 0.
		if (proxyPort != 0) {
			upsertReference(ref, "proxyport", Integer.toString(proxyPort));
		}
        if (proxyUser != "") {
        	upsertReference(ref, "proxyuser", proxyUser);
		}
        // Written only when true. The loader parses the string "true" back, and an absent key
        // leaves the field at its initial false.
        if (refreshSchema) {
        	upsertReference(ref, "refreshschema", Boolean.toString(refreshSchema));
        }
        upsertReference(ref, "refreshtoken", refreshToken);
        upsertReference(ref, "securitytoken", securityToken);
        if (serverPath != "") {
        	upsertReference(ref, "serverpath", serverPath);
        }
		// The numeric settings are stored as decimal strings. A fetch size of 5000 becomes "5000",
		// while 10000 is omitted and comes back from the initializer.
		if (wsFetchSize != 10000) {
			upsertReference(ref, "wsfetchsize", Integer.toString(wsFetchSize));
		}
		if (wsPoolSize != 1) {
			upsertReference(ref, "wspoolsize", Integer.toString(wsPoolSize));
		}
		if (wsRetryCount != 5) {
			upsertReference(ref, "wsretrycount", Integer.toString(wsRetryCount));
		}
		if (wsTimeout != 120) {
				upsertReference(ref, "wstimeout", Integer.toString(wsTimeout));
		}
    }

    /**
     * Returns a string consisting of name=value; pairs
     * describing the settings in this data source.
     *
     * @return	String consisting of name=value; pairs.
     * @throws SQLException	Thrown for database access errors.
     */
    @Override
    protected String implGetPropertyNameValuePairs() throws SQLException
    {
        // Starts from the base class's pairs and appends every AutoREST setting, including those
        // still at their defaults. This differs from implAddProperties, which skips some defaults.
        // The Integer and Boolean fields are unboxed with intValue and booleanValue, so a null in
        // any of them throws NullPointerException here.
        StringBuilder	sbResult = new StringBuilder(super.implGetPropertyNameValuePairs());

        append(sbResult, "accesstoken", accessToken);
        append(sbResult, "authheader", authHeader);
        append(sbResult, "authparam", authParam);
        append(sbResult, "clientid", clientId);
        append(sbResult, "clientsecret", clientSecret);
        append(sbResult, "encryptionmethod", encryptionMethod);
        append(sbResult, "authuri", oauthAuthUri);
        append(sbResult, "oauthcode", oauthCode);
        append(sbResult, "logoffuri", oauthLogoffUri);
        append(sbResult, "redirecturi", oauthRedirUri);
        append(sbResult, "scope", oauthScope);
        append(sbResult, "tokenuri", oauthTokenUri);
        append(sbResult, "proxyhost", proxyHost);
        append(sbResult, "proxypassword", proxyPassword);
        append(sbResult, "proxyport", proxyPort.intValue());
        append(sbResult, "proxyuser", proxyUser);
        append(sbResult, "refreshschema", refreshSchema.booleanValue());
        append(sbResult, "refreshtoken", refreshToken);
        append(sbResult, "securitytoken", securityToken);
        append(sbResult, "serverpath", serverPath);
        append(sbResult, "wsfetchsize", wsFetchSize.intValue());
        append(sbResult, "wspoolsize", wsPoolSize.intValue());
        append(sbResult, "wsretrycount", wsRetryCount.intValue());
        append(sbResult, "wstimeout", wsTimeout.intValue());

        return sbResult.toString();
    }

    public void    setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String  getAccessToken() { return accessToken; }

    public void    setAuthHeader(String authHeader) { this.authHeader = authHeader; }
    public String  getAuthHeader() { return authHeader; }

    public void    setAuthParam(String authParam) { this.authParam = authParam; }
    public String  getAuthParam() { return authParam; }

    public void    setClientId(String clientId) { this.clientId = clientId; }
    public String  getClientId() { return clientId; }

    public void    setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    public String  getClientSecret() { return clientSecret; }

    public void    setEncryptionMethod(String encryptionMethod) { this.encryptionMethod = encryptionMethod; }
    public String  getEncryptionMethod() { return encryptionMethod; }

    public void    setOauthAuthUri(String oauthAuthUri) { this.oauthAuthUri = oauthAuthUri; }
    public String  getOauthAuthUri() { return oauthAuthUri; }

    public void    setOauthCode(String oauthCode) { this.oauthCode = oauthCode; }
    public String  getOauthCode() { return oauthCode; }

    public void    setOauthLogoffUri(String oauthLogoffUri) { this.oauthLogoffUri = oauthLogoffUri; }
    public String  getOauthLogoffUri() { return oauthLogoffUri; }

    public void    setOauthRedirUri(String oauthRedirUri) { this.oauthRedirUri = oauthRedirUri; }
    public String  getOauthRedirUri() { return oauthRedirUri; }

    public void    setOauthScope(String oauthScope) { this.oauthScope = oauthScope; }
    public String  getOauthScope() { return oauthScope; }

    public void    setOauthTokenUri(String oauthTokenUri) { this.oauthTokenUri = oauthTokenUri; }
    public String  getOauthTokenUri() { return oauthTokenUri; }

    public void    setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }
    public String  getProxyHost() { return proxyHost; }

    public void    setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
    public String  getProxyPassword() { return proxyPassword; }

    public void    setProxyPort(Integer proxyPort) { this.proxyPort = proxyPort; }
    public Integer getProxyPort() { return proxyPort; }

    public void    setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }
    public String  getProxyUser() { return proxyUser; }

    /**
     * There is no field for this property here. It reads and writes the inherited readAhead value,
     * so it is stored and loaded under the base class's key, not under a readaheadthreads key.
     */
    public void    setReadAheadThreads(Integer readAheadThreads) { setReadAhead(readAheadThreads); }
    public Integer getReadAheadThreads() { return getReadAhead(); }

    public void    setRefreshSchema(Boolean refreshSchema) { this.refreshSchema = refreshSchema; }
    public Boolean getRefreshSchema() { return refreshSchema; }

    public void    setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public String  getRefreshToken() { return refreshToken; }

    public void    setSecurityToken(String securityToken) { this.securityToken = securityToken; }
    public String  getSecurityToken() { return securityToken; }

    public void    setServerPath(String serverPath) { this.serverPath = serverPath; }
    public String  getServerPath() { return serverPath; }

    /**
     * The Ws and WS spellings set the same field, so either bean property name works, and the last
     * setter called wins. The same pairing applies to the pool size, retry count and timeout
     * below.
     */
    public void    setWsFetchSize(Integer wsFetchSize) { this.wsFetchSize = wsFetchSize; }
    public Integer getWsFetchSize() { return wsFetchSize; }
    public void    setWSFetchSize(Integer wsFetchSize) { this.wsFetchSize = wsFetchSize; }
    public Integer getWSFetchSize() { return wsFetchSize; }

    public void    setWsPoolSize(Integer wsPoolSize) { this.wsPoolSize = wsPoolSize; }
    public Integer getWsPoolSize() { return wsPoolSize; }
    public void    setWSPoolSize(Integer wsPoolSize) { this.wsPoolSize = wsPoolSize; }
    public Integer getWSPoolSize() { return wsPoolSize; }

    public void    setWsRetryCount(Integer wsRetryCount) { this.wsRetryCount = wsRetryCount; }
    public Integer getWsRetryCount() { return wsRetryCount; }
    public void    setWSRetryCount(Integer wsRetryCount) { this.wsRetryCount = wsRetryCount; }
    public Integer getWSRetryCount() { return wsRetryCount; }

    public void    setWsTimeout(Integer wsTimeout) { this.wsTimeout = wsTimeout; }
    public Integer getWsTimeout() { return wsTimeout; }
    public void    setWSTimeout(Integer wsTimeout) { this.wsTimeout = wsTimeout; }
    public Integer getWSTimeout() { return wsTimeout; }

}
