/*
 * Runs the OAuth2 authorization-code flow and the password, refresh-token and client-credentials
 * grants for a session. prepare tries token sources in a fixed order: configured tokens, a browser
 * redirect listener, user/password login, a refresh token, a supplied code, then client
 * credentials. It fails if none of them yields an access token, and otherwise marks the instance
 * authenticated. Every token request runs through the session as a LOGIN operation, and
 * storeTokens reads the access and refresh tokens from the JSON body using configurable field
 * names. Endpoints and scope come from constructor values first, then connection properties, then
 * metadata options.
 */
package dratalix.autorestphoenix.api.auth;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.ZephyrMetadata;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.ResponseFormat;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.Context;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.type.GuidFormatter;

public class OAuth2Authenticator implements OAuth2CodeFlow {
  private final String name;
  private final String authPrefix;
  private final String authHeaderName;
  private final String authUri;
  private final String tokenUri;
  private final String redirectUri;
  private final String logoffUri;
  private final String scope;
  /**
   * Extra query or form parameters. One with a null flag is always sent; a flagged one is sent
   * only when its flag equals the loginPhase argument of addExtraParams or addExtraFormParams.
   */
  private final AuthParameter[] extraParams;
  private final boolean usesUserLogin;
  private final boolean supportsRefresh;
  /**
   * A null value here makes the getter fall back to "access_token" (and "refresh_token" for the
   * refresh key).
   */
  private final String accessTokenKey;
  private final String refreshTokenKey;
  /**
   * Returned as the option keys and may be null.
   */
  private final String[] scopeList;
  /**
   * The last JSON body handled by storeTokens, whether or not it contained tokens.
   */
  private JsonNode tokenResponse;

  /**
   * Computed on the first "*ip" lookup and reused, so every parameter sent by this instance
   * carries the same value.
   */
  private String clientIp = null;
  /**
   * Computed on the first "*state" lookup and reused for the rest of this instance's life.
   */
  private String stateValue = null;
  /**
   * The state sent by the latest buildAuthUri, which parseRedirect compares with the returned
   * state. Volatile makes a write in one thread visible to a thread that reads it in
   * parseRedirect.
   */
  private volatile String pendingAuthState = null;
  /**
   * Set only at the end of a successful prepare and cleared by clear. It drives
   * needsAuthentication and the lazy prepare in refresh and addAuthHeader.
   */
  private boolean authenticated = false;

  protected char[] accessToken;
  protected char[] refreshToken;

  public OAuth2Authenticator(String name, String authPrefix, String authHeaderName, boolean usesUserLogin,
      boolean supportsRefresh, String authUri, String tokenUri, String redirectUri, String logoffUri,
      String accessTokenKey, String refreshTokenKey, String[] scopes, AuthParameter[] extraParams,
      String[] scopeList) {

    this.name = name;
    this.authPrefix = authPrefix;
    this.authHeaderName = authHeaderName;
    this.authUri = authUri;
    this.tokenUri = tokenUri;
    this.redirectUri = redirectUri;
    this.logoffUri = logoffUri;

    this.extraParams = extraParams;

    // Scopes are joined with single spaces, so {"read","write"} becomes "read write". resolveScope
    // prefers this value over properties and metadata.
    this.scope = (scopes == null) ? null : Strings.join(scopes, ' ');

    this.usesUserLogin = usesUserLogin;
    this.supportsRefresh = supportsRefresh;

    this.accessTokenKey = accessTokenKey;
    this.refreshTokenKey = refreshTokenKey;
    this.scopeList = scopeList;
  }

  @Override
  public String getName() {
    return this.name;
  }

  public JsonNode getTokenResponse() {
    return this.tokenResponse;
  }

  @Override
  public AuthType getType() {
    return AuthType.OAuth2;
  }

  @Override
  public String[] getOptionKeys() {
    return this.scopeList;
  }

  @Override
  public boolean isSessionBound() {
    return false;
  }

  @Override
  public boolean hasPasswordField() {
    return this.supportsRefresh;
  }

  @Override
  public boolean needsAuthentication() {
    return !this.authenticated;
  }

  @Override
  public void prepare(PropertySource cfg) {
    final ConnectionProperties props = cfg.getProperties();

    // Tokens given directly in properties are taken first. Empty arrays are turned into null
    // below, so the later null checks treat them as absent.
    this.accessToken = props.getChars("accesstoken");
    this.refreshToken = props.getChars("refreshtoken");

    if ((this.accessToken != null) && (this.accessToken.length == 0)) {
      this.accessToken = null;
    }
    if ((this.refreshToken != null) && (this.refreshToken.length == 0)) {
      this.refreshToken = null;
    }

    final char[] oauthCode = props.getChars("oauthcode");

    // The literal value BROWSER starts a local redirect listener and waits for its result. The
    // listener's password field carries the access token and its token field the refresh token; a
    // null result changes nothing.
    if ((oauthCode != null) && ("BROWSER".equals(new String(oauthCode)))) {
      try {
        final RedirectListener lsnr = AuthHelper.createOAuthServer((AbstractSession) cfg);

        // Only an explicit port in the redirect URI is applied. A result of 0 (no URI or no port)
        // or any value outside 1..65535 leaves the listener's own port in place.
        final int port = parsePort(cfg);
        if ((port > 0) && (port <= 65535)) {
          lsnr.setPort(port);
        }

        final Credentials2 cred = lsnr.waitForResult();

        if (cred != null) {
          this.accessToken = cred.password;
          this.refreshToken = cred.token;
        }
      } catch (IOException e) {
        throw PhoenixErrors.ioError(e, null);
      }

    }

    final String user = props.getString("user");

    // The password grant runs only when no token is known yet, the method is built for user
    // logins, and a non-blank user is set.
    if ((this.accessToken == null) && (this.usesUserLogin) && (!(Strings.isBlank(user)))) {
      Credentials2 creds = loginWithPassword(cfg);

      // A reply without the access-token field is reported as an error that carries the response's
      // text and body.
      if (creds.password == null) {
        throw ((AbstractSession) cfg).getErrors().contextError(9971, creds.securityContext,
            new Object[] { formatResponse(creds.securityContext) });
      }

      this.accessToken = creds.password;

      if (creds.token != null) {
        this.refreshToken = creds.token;
      }
    }
    Credentials2 creds;
    // A refresh token, whether configured, from the browser or from the password grant, is used
    // when there is still no access token. If the refresh gives no token, accessToken stays null
    // and the later steps still get their turn.
    if ((this.accessToken == null) && (this.refreshToken != null)) {
      creds = refreshAccessToken(cfg, this.refreshToken);
      this.accessToken = creds.password;

      if (creds.token != null) {
        this.refreshToken = creds.token;
      }
    }
    // Any oauthcode value other than BROWSER is treated as an authorization code. It is carried in
    // creds.domain into buildAuthCodePost and exchanged at the token endpoint.
    if ((this.accessToken == null) && (oauthCode != null) && !"BROWSER".equals(new String(oauthCode))) {
      creds = new Credentials2();
      creds.domain = new String(oauthCode);

      exchangeAuthCode(cfg, creds, props.getString("redirecturi"));

      if (creds.password == null) {
        throw ((AbstractSession) cfg).getErrors().contextError(9971, creds.securityContext,
            new Object[] { formatResponse(creds.securityContext) });
      }

      this.accessToken = creds.password;

      if (creds.token != null) {
        this.refreshToken = creds.token;
      }
    }

    // Client credentials are tried only when a token endpoint exists and no authorization endpoint
    // is configured. A null result or a reply without a token falls through to the error below.
    if ((this.accessToken == null) && (getTokenUri(cfg) != null) && (getAuthUri(cfg) == null)) {
      Credentials2 cred = loginWithClientCredentials(cfg);

      if ((cred != null) && (cred.password != null)) {
        this.accessToken = cred.password;

        if (cred.token != null) {
          this.refreshToken = cred.token;
        }
      }
    }

    // When every source is exhausted, the failure is reported as a missing accesstoken property.
    if (this.accessToken == null) {
      throw PhoenixErrors.missingPropertyError("accesstoken");
    }

    this.authenticated = true;
  }

  /**
   * Builds the error argument from the response's string form and its JSON body.
   */
  private final Object formatResponse(ApiResponse response) {
    return response.toString() + ": " + response.getBody().toString();
  }

  @Override
  public void refresh(PropertySource cfg) {
    // Before the first successful prepare, a refresh is a full prepare.
    if (!this.authenticated) {
      prepare(cfg);

      return;
    }

    Credentials2 creds = null;

    // Order of preference: the refresh token, then client credentials when only a token endpoint
    // is configured. With no token endpoint and a token already held, nothing is sent and the
    // current token stays. With both token and authorization endpoints but no refresh token, creds
    // stays null and the error below is thrown.
    if (this.refreshToken != null) {
      creds = refreshAccessToken(cfg, this.refreshToken);
    } else if (getTokenUri(cfg) != null) {
      if (getAuthUri(cfg) == null) {
        creds = loginWithClientCredentials(cfg);
      }
    } else {
      if (this.accessToken != null)
        return;
    }
    // The old token is dropped before the result is checked, so after a failed refresh no token is
    // held and later headers go out without it.
    this.accessToken = null;

    if ((creds == null) || (creds.password == null)) {
      throw ((AbstractSession) cfg).getErrors().contextError(9933,
          creds == null ? null : creds.securityContext, new Object[0]);
    }

    this.accessToken = creds.password;

    // A service that rotates refresh tokens revokes the one just used, so the new one is kept.
    if (creds.token != null) {
      this.refreshToken = creds.token;
    }
  }

  @Override
  public URI buildAuthUri(PropertySource cfg, String redirectUri) {
    // A missing clientid throws here. A null redirectUri argument falls back to the configured
    // redirect URI.
    final String clientId = getPropertyOrFail(cfg, "clientid", null);

    if (redirectUri == null) {
      redirectUri = getRedirectUri(cfg);
    }

    try {
      final URIBuilder uri = new URIBuilder(getAuthUri(cfg).value);
      uri.setParameter("client_id", clientId);
      uri.setParameter("redirect_uri", redirectUri);
      uri.setParameter("response_type", "code");
      uri.setParameter("access_type", "offline");
      uri.setParameter("approval_prompt", "force");

      uri.setParameter("state", GuidFormatter.format(java.util.UUID.randomUUID()));

      addExtraParams(uri, cfg, true);

      final String scope = resolveScope(cfg);
      if (scope != null) {
        uri.setParameter("scope", scope);
      }

      // Extra parameters flagged for login can replace the random state, because setParameter
      // overwrites. The value actually in the final query is therefore read back and becomes the
      // pending state.
      String sentState = null;
      for (NameValuePair nvp : uri.getQueryParams()) {
        if ("state".equals(nvp.getName())) {
          sentState = nvp.getValue();
        }
      }
      this.pendingAuthState = sentState;

      return uri.build();
    } catch (URISyntaxException e) {
      throw PhoenixErrors.uriSyntaxError(e);
    }
  }

  /**
   * Reads an option from the session's local metadata source, or returns null when there is no
   * metadata context or source.
   */
  private static Object lookupProperty(PropertySource cfg, String key) {
    final Context ctx = ((AbstractSession) cfg).getMetadataLocal();
    final ZephyrMetadata meta = (ctx == null) ? null : (ZephyrMetadata) ctx.getSource();
    return (meta == null) ? null : meta.getOption(key);
  }

  @Override
  public boolean parseRedirect(URI uri, Reader body, Credentials2 data) {
    String query;

    try {
      // The request body is parsed as form data as well, so a code delivered in the query string
      // or in a form post is found either way.
      query = Strings.readFully(body, 0);
    } catch (IOException e) {
      throw PhoenixErrors.ioError(e, e.getMessage());
    }

    final List params = new LinkedList();

    // URI parameters come before body parameters. With duplicates, the last state wins in the
    // first loop, while the first error or code wins in the second.
    params.addAll(URLEncodedUtils.parse(uri, Strings.CHARSET));
    params.addAll(URLEncodedUtils.parse(query, Strings.CHARSET, '&'));

    String returnedState = null;
    for (Iterator i = params.iterator(); i.hasNext();) {
      NameValuePair nvp = (NameValuePair) i.next();
      if (nvp.getName().equals("state")) {
        returnedState = nvp.getValue();
      }
    }

    // With no pending state, any returned state is accepted, including none. Otherwise a
    // mismatched state makes code parameters ignored, while error parameters are still taken.
    final String expectedState = this.pendingAuthState;
    final boolean stateMatches = (expectedState == null) || expectedState.equals(returnedState);

    boolean locked = false;

    // Stops at the first error or accepted code. An error goes into userName and a code into
    // domain, which exchangeAuthCode later reads.
    for (Iterator i = params.iterator(); (i.hasNext()) && (!locked);) {
      NameValuePair nvp = (NameValuePair) i.next();

      if (nvp.getName().equals("error")) {
        data.userName = nvp.getValue();
        locked = true;
      } else if (nvp.getName().equals("code") && stateMatches) {
        data.domain = nvp.getValue();

        locked = true;
      }
    }

    // When nothing usable was found, including the case where only codes with a mismatched state
    // came back, a placeholder error is recorded so the caller has something to report.
    if ((data.domain == null) && (data.userName == null)) {
      data.userName = "<NO RESPONSE>";
    }

    // Returns true only when an error or an accepted code was captured.
    return locked;
  }

  public HttpPost buildAuthCodePost(PropertySource cfg, String code, String redirectUri) {
    final String clientId = getPropertyOrFail(cfg, "clientid", null);
    final String clientSecret = getPropertyOrFail(cfg, "clientsecret", null);

    // Without a redirect URI, the out-of-band URN is sent in its place.
    if (redirectUri == null) {
      redirectUri = "urn:ietf:wg:oauth:2.0:oob";
    }

    final HttpPost post = new HttpPost(getTokenUri(cfg).value);

    final List params = new ArrayList();
    params.add(new BasicNameValuePair("client_id", clientId));
    params.add(new BasicNameValuePair("client_secret", clientSecret));
    params.add(new BasicNameValuePair("code", code));
    params.add(new BasicNameValuePair("redirect_uri", redirectUri));
    params.add(new BasicNameValuePair("grant_type", "authorization_code"));

    // Passing false leaves out extra parameters flagged true and keeps the unflagged ones and
    // those flagged false; the other token requests below do the same.
    addExtraFormParams(params, cfg, false);

    post.setEntity(new UrlEncodedFormEntity(params, Strings.CHARSET));
    return post;
  }

  /**
   * data.domain must already hold the code. The reply is kept in securityContext, and the tokens
   * are copied into password and token, which stay null when the reply lacks them.
   */
  public Credentials2 exchangeAuthCode(PropertySource cfg, Credentials2 data, String redirectUri) {
    final HttpPost post = buildAuthCodePost(cfg, data.domain, redirectUri);

    data.securityContext = ((AbstractSession) cfg).execute(post, OperationKind.LOGIN, null, ResponseFormat.JSON,
        "OAuth2:login:code");

    storeTokens(data);

    return data;
  }

  public HttpPost buildRefreshRequest(PropertySource cfg, char[] refreshToken) {
    final String clientId = getPropertyOrFail(cfg, "clientid", null);
    // The secret defaults to empty and is then omitted, so a client configured without a secret
    // refreshes with its id alone.
    final String clientSecret = getPropertyOrFail(cfg, "clientsecret", "");

    final HttpPost req = new HttpPost(getTokenUri(cfg).value);

    final List params = new ArrayList();
    params.add(new BasicNameValuePair("grant_type", "refresh_token"));
    params.add(new BasicNameValuePair("refresh_token", new String(refreshToken)));
    params.add(new BasicNameValuePair("client_id", clientId));

    if (!(Strings.isBlank(clientSecret))) {
      params.add(new BasicNameValuePair("client_secret", clientSecret));
    }

    addExtraFormParams(params, cfg, false);

    req.setEntity(new UrlEncodedFormEntity(params, Strings.CHARSET));
    return req;
  }

  protected Credentials2 refreshAccessToken(PropertySource cfg, char[] refreshToken) {
    final Credentials2 creds = new Credentials2();
    final HttpPost req = buildRefreshRequest(cfg, refreshToken);

    creds.securityContext = ((AbstractSession) cfg).execute(req, OperationKind.LOGIN, null, ResponseFormat.JSON,
        "OAuth2:login:refreshtoken");

    storeTokens(creds);

    return creds;
  }

  public HttpPost buildPasswordRequest(PropertySource cfg) {
    // A blank user throws, because no default is given. Password and secret default to empty and
    // are sent even when empty.
    final String user = getPropertyOrDefault(cfg, "user", null);
    final String password = getPropertyOrFail(cfg, "password", "");
    final String clientId = getPropertyOrFail(cfg, "clientid", null);
    final String clientSecret = getPropertyOrFail(cfg, "clientsecret", "");

    final HttpPost req = new HttpPost(getTokenUri(cfg).value);

    final List params = new ArrayList();
    params.add(new BasicNameValuePair("grant_type", "password"));
    params.add(new BasicNameValuePair("username", user));
    params.add(new BasicNameValuePair("password", password));
    params.add(new BasicNameValuePair("client_id", clientId));
    params.add(new BasicNameValuePair("client_secret", clientSecret));

    final String scope = resolveScope(cfg);
    if (scope != null) {
      params.add(new BasicNameValuePair("scope", scope));
    }

    addExtraFormParams(params, cfg, false);

    req.setEntity(new UrlEncodedFormEntity(params, Strings.CHARSET));

    return req;
  }

  protected Credentials2 loginWithPassword(PropertySource cfg) {
    final Credentials2 creds = new Credentials2();

    final HttpPost req = buildPasswordRequest(cfg);

    creds.securityContext = ((AbstractSession) cfg).execute(req, OperationKind.LOGIN, null, ResponseFormat.JSON,
        "OAuth2:login:password");

    storeTokens(creds);

    return creds;
  }

  private final HttpGet buildClientCredentialsGet(PropertySource cfg) {
    final String clientId = getPropertyOrFail(cfg, "clientid", null);
    final String clientSecret = getPropertyOrFail(cfg, "clientsecret", "");

    final SchemedUrl endpoint = getTokenUri(cfg);
    // Returns null when the endpoint is marked with an auth type other than GET. An unmarked
    // endpoint therefore tries the GET form first.
    if ((endpoint.authType != null) && (endpoint.authType != dratalix.autorestphoenix.api.core.AuthType.GET)) {
      return null;
    }

    HttpGet req;
    try {
      final URIBuilder uri = new URIBuilder(endpoint.value);
      // Id and secret travel in the query string here, while the POST form sends them in a Basic
      // header.
      uri.setParameter("grant_type", "client_credentials");
      uri.setParameter("client_id", clientId);
      uri.setParameter("client_secret", clientSecret);
      addExtraParams(uri, cfg, true);

      req = new HttpGet(uri.build());
    } catch (URISyntaxException e) {
      throw PhoenixErrors.uriSyntaxError(e);
    }

    return req;
  }

  private final HttpPost buildClientCredentialsPost(PropertySource cfg, boolean force) {
    final String clientId = getPropertyOrFail(cfg, "clientid", null);
    final String clientSecret = getPropertyOrFail(cfg, "clientsecret", "");

    // Id and secret are joined with a colon and then Base64-encoded; id "a" with secret "b"
    // encodes "a:b".
    final String authHdr = "Basic " + Strings.encodeBase64(clientId + ':' + clientSecret);

    final SchemedUrl endpoint = getTokenUri(cfg);
    HttpPost req;
    // Built only when forced after a failed GET or when the endpoint is marked POST. An endpoint
    // marked with any other non-GET type gets neither request, and login then returns null.
    if (force || (endpoint.authType == dratalix.autorestphoenix.api.core.AuthType.POST)) {
      try {
        final URIBuilder uri = new URIBuilder(endpoint.value);

        req = new HttpPost(uri.build());
        req.setHeader("Authorization", authHdr);

        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "client_credentials"));

        final String scope = resolveScope(cfg);
        if (scope != null) {
          params.add(new BasicNameValuePair("scope", scope));
        }

        addExtraFormParams(params, cfg, false);

        req.setEntity(new UrlEncodedFormEntity(params, Strings.CHARSET));
      } catch (URISyntaxException e) {
        throw PhoenixErrors.uriSyntaxError(e);
      }
    } else {
      return null;
    }

    return req;
  }

  private final Credentials2 loginWithClientCredentials(PropertySource cfg) {
    final Credentials2 cred = new Credentials2();

    boolean force = false;

    // Any exception from the GET attempt is swallowed and forces the POST form. The method returns
    // null only when neither request applies.
    final HttpGet get = buildClientCredentialsGet(cfg);
    if (get != null) {
      try {
        cred.securityContext = ((AbstractSession) cfg).execute(get, OperationKind.LOGIN, null, ResponseFormat.JSON,
            "OAuth2:login:clientid");

        storeTokens(cred);

        return cred;
      } catch (Exception e) {
        force = true;
      }

    }

    final HttpPost post = buildClientCredentialsPost(cfg, force);
    if (post != null) {
      cred.securityContext = ((AbstractSession) cfg).execute(post, OperationKind.LOGIN, null, ResponseFormat.JSON,
          "OAuth2:login:clientid");

      storeTokens(cred);

      return cred;
    }

    return null;
  }

  @Override
  public void clear(PropertySource cfg) {
    // Logout is best effort: the POST goes out without a body, and the local tokens and
    // authenticated flag are reset whether or not it succeeds.
    final SchemedUrl endpoint = getLogoffUri(cfg);
    if (endpoint != null) {
      final HttpPost req = new HttpPost(endpoint.value);
      try {
        ((AbstractSession) cfg).execute(req, OperationKind.GOODBYE, null, "OAuth2:logout");
      } catch (Exception e) {
        // logout failures are ignored
      }
    }
    this.accessToken = null;
    this.refreshToken = null;
    this.authenticated = false;
  }

  @Override
  public void addAuthHeader(PropertySource cfg, HttpRequestBase conn, OperationKind operation) {
    // Login requests never carry the token. The scheme test covers both http and https (a local
    // file has none). The first non-login call triggers prepare lazily.
    if ((operation != OperationKind.LOGIN) && ("" + conn.getURI().getScheme()).startsWith("http")) {
      if (!this.authenticated) {
        prepare(cfg);
      }

      // The header name and prefix default to Authorization and "Bearer ", so token abc is sent as
      // "Authorization: Bearer abc".
      if (this.accessToken != null) {
        if (getAuthPrefix() == null)
          conn.setHeader(getAuthHeaderName(), new String(this.accessToken));
        else {
          conn.setHeader(getAuthHeaderName(), getAuthPrefix() + new String(this.accessToken));
        }
      }
    }
  }

  @Override
  public void handleResponse(HttpResponse response, OperationKind operation) {
  }

  public String getAccessTokenKey() {
    return this.accessTokenKey == null ? "access_token" : this.accessTokenKey;
  }

  public String getRefreshTokenKey() {
    return this.refreshTokenKey == null ? "refresh_token" : this.refreshTokenKey;
  }

  /**
   * Order: constructor scopes, then the scope connection property, then the metadata scope option
   * joined with spaces. Returns null when all of them are blank.
   */
  public String resolveScope(PropertySource cfg) {
    String result;

    if (!(Strings.isBlank(this.scope)))
      return this.scope;

    result = cfg.getProperties().getString("scope");

    if (!(Strings.isBlank(result))) {
      return result;
    }

    // The metadata scope option must be a String array for this cast.
    final String[] scopes = (String[]) lookupProperty(cfg, "scope");

    if (!(Strings.isBlank(scopes))) {
      return Strings.join(scopes, ' ');
    }

    return null;
  }

  public String getRedirectUri(PropertySource cfg) {
    final SchemedUrl res = resolveEndpoint(cfg, this.redirectUri, "redirecturi");

    return (res == null) ? null : res.value;
  }

  public SchemedUrl getAuthUri(PropertySource cfg) {
    return resolveEndpoint(cfg, this.authUri, "authuri");
  }

  public SchemedUrl getTokenUri(PropertySource cfg) {
    return resolveEndpoint(cfg, this.tokenUri, "tokenuri");
  }

  public SchemedUrl getLogoffUri(PropertySource cfg) {
    return resolveEndpoint(cfg, this.logoffUri, "logoffuri");
  }

  /**
   * A non-null explicit URI wins even when it is blank: "" skips the property and metadata lookups
   * and yields null. Non-blank text is turned into a SchemedUrl that holds the value and an
   * optional auth-type marker.
   */
  private static SchemedUrl resolveEndpoint(PropertySource cfg, String explicitUri, String key) {
    final ConnectionProperties props = cfg.getProperties();

    String url = explicitUri;

    if (url == null) {
      url = props.getString(key);

      if (Strings.isBlank(url)) {
        url = (String) lookupProperty(cfg, key);
      }
    }

    if (Strings.isBlank(url)) {
      return null;
    }

    return EndpointResolver.resolveEndpoint(props, url);
  }

  private final int parsePort(PropertySource cfg) {
    final String redirectUri = getRedirectUri(cfg);

    if (redirectUri == null) {
      return 0;
    }

    final Matcher m = Pattern.compile("https?://[\\[\\]-a-zA-z0-9.]+(:[0-9]+)?(?:/.*)?").matcher(redirectUri);

    // group 1 holds the optional ":port" part
    if (m.matches() && (m.group(1) != null)) {
      return Integer.parseInt(m.group(1).substring(1));
    }

    return 0;
  }

  public String getAuthPrefix() {
    return this.authPrefix == null ? "Bearer " : this.authPrefix;
  }

  public String getAuthHeaderName() {
    return this.authHeaderName == null ? "Authorization" : this.authHeaderName;
  }

  /**
   * A null or empty value takes the default. Only a null default makes the key mandatory, so
   * passing "" makes it optional.
   */
  protected static String getPropertyOrDefault(PropertySource cfg, String key, String defaultValue) {
    final String result = cfg.getProperties().getString(key);

    if ((result != null) && (result.length() != 0)) {
      return result;
    }

    if (defaultValue != null) {
      return defaultValue;
    }

    throw PhoenixErrors.missingPropertyError(key);
  }

  /**
   * Follows the same default rule as getPropertyOrDefault but reads the value through getChars.
   */
  protected static String getPropertyOrFail(PropertySource cfg, String key, String defaultValue) {
    final char[] result2 = cfg.getProperties().getChars(key);

    if ((result2 != null) && (result2.length != 0)) {
      return new String(result2);
    }

    if (defaultValue != null) {
      return defaultValue;
    }

    throw PhoenixErrors.missingPropertyError(key);
  }

  /**
   * setParameter replaces any existing parameter of the same name, whereas addExtraFormParams
   * appends duplicates.
   */
  private final void addExtraParams(URIBuilder uri, PropertySource cfg, boolean loginPhase) {
    if (this.extraParams != null) {
      for (AuthParameter param : this.extraParams) {
        if ((param.getFlag() == null) || (param.getFlag().booleanValue() == loginPhase)) {
          uri.setParameter(param.getName(), resolveValue(cfg, param.getValue()));
        }
      }
    }
  }

  protected void addExtraFormParams(List<NameValuePair> params, PropertySource cfg, boolean loginPhase) {
    if (this.extraParams != null) {
      for (AuthParameter param : this.extraParams) {
        if ((param.getFlag() == null) || (param.getFlag().booleanValue() == loginPhase)) {
          params.add(new BasicNameValuePair(param.getName(), resolveValue(cfg, param.getValue())));
        }
      }
    }
  }

  /**
   * Values are interpreted as follows: null becomes empty; 'quoted' text becomes the literal
   * without its quotes; "*ip" gives a cached client identifier; "*state" gives a cached digest;
   * anything else gives the connection property of that name, which may be null.
   */
  private final String resolveValue(PropertySource cfg, String val) {
    if (val == null) {
      return "";
    }

    final int length = val.length();

    // single-quoted values are literals
    if (((length >= 2) && (val.charAt(0) == '\'') && (val.charAt(length - 1) == '\''))) {
      return val.substring(1, length - 1);
    }

    // When the IP lookup yields null, a random UUID with its dashes removed (32 hex characters) is
    // used instead. The result gets the fixed prefix either way.
    if ("*ip".equals(val)) {
      if (this.clientIp == null) {
        this.clientIp = Strings.resolveClientIp(Boolean.valueOf(false));

        if (this.clientIp == null) {
          this.clientIp = java.util.UUID.randomUUID().toString().replace("-", "");
        }
        this.clientIp = "d2c-" + this.clientIp;
      }

      return this.clientIp;
    }

    final Properties props = cfg.getProperties().toProperties();

    // The digest input mixes user and password (only for user logins), client id and secret, and a
    // random UUID. The value therefore differs per instance but stays fixed once computed.
    if ("*state".equals(val)) {
      if (this.stateValue == null) {
        final StringBuilder sb = new StringBuilder();

        if (this.usesUserLogin) {
          sb.append(props.getProperty("user", "")).append(props.getProperty("password", ""));
        }

        sb.append(props.getProperty("clientid", "")).append(props.getProperty("clientsecret", ""));

        sb.append(java.util.UUID.randomUUID().toString());

        this.stateValue = Strings.digest(sb.toString());
      }

      return this.stateValue;
    }

    return props.getProperty(val);
  }

  /**
   * Fields missing from the body leave creds untouched, so a reply without an access token leaves
   * password null. The body is still recorded as tokenResponse.
   */
  protected void storeTokens(Credentials2 creds) {
    String token = Strings.extractField(creds.securityContext.getBody(), getAccessTokenKey());

    if (token != null) {
      creds.password = token.toCharArray();
    }

    token = Strings.extractField(creds.securityContext.getBody(), getRefreshTokenKey());

    if (token != null) {
      creds.token = token.toCharArray();
    }

    this.tokenResponse = creds.securityContext.getBody();
  }
}
