/*
 * Runs a three-legged OAuth 1 login and then signs API calls with its result. prepare starts a
 * local redirect listener, posts a signed request to the request-token endpoint, and reads the
 * request token from the form-encoded text of the HTML response body. It then blocks until the
 * listener hands back the access token, token secret and screen name. buildAuthUri, parseRedirect
 * and exchangeAuthCode cover the browser step and the verifier-for-token exchange. addAuthHeader
 * then signs each non-login request with the consumer secret and the token secret, using HMAC or
 * PLAINTEXT. All of this goes through the instance fields, so one instance holds one login.
 */
package dratalix.autorestphoenix.api.auth;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.ResponseFormat;
import dratalix.autorestphoenix.api.ParamBuffer;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.type.Base64Encoder;

/**
 * Holds mutable login state per instance, so tokens obtained by prepare are reused by every later
 * addAuthHeader call on the same object.
 */
public class OAuth1Authenticator implements OAuth2CodeFlow {

	private final String clientName;
	/**
	 * A null prefix falls back to "OAuth " and a null header name to "Authorization" in the
	 * getters below.
	 */
	private final String authPrefix;
	private final String authHeaderName;
	private final String requestTokenUrl;
	private final String authorizeUrl;
	private final String accessTokenUrl;
	private final String version;
	/**
	 * A null method means PLAINTEXT, and a null version means "1.0", in getSignatureMethod and
	 * getVersion.
	 */
	private final String signatureMethod;
	private final String[] defaultScopes;
	/**
	 * Set only by extractOAuthToken; buildAuthUri and buildAccessTokenRequest read it, so
	 * fetchRequestToken must run before either.
	 */
	private String requestToken;
	/**
	 * Null means not yet authenticated; needsAuthentication and addAuthHeader both test this.
	 */
	private char[] accessToken;
	/**
	 * Second half of the HMAC key in buildRequestSignature, so it must be non-null once
	 * accessToken is set.
	 */
	private char[] tokenSecret;
	private char[] screenName;
	/**
	 * Computed lazily by resolveParam on first use and then reused for every later request of this
	 * instance.
	 */
	private String deviceIp = null;
	private String state = null;
	/**
	 * Space-joined scopes, for example {"read","write"} becomes "read write"; resolveScope returns
	 * it when the scope property is blank.
	 */
	private final String defaultScope;
	private final AuthParameter[] extraParams;
	private static String timestamp = timestampNow();
	private static String nonce = newNonce();

	/**
	 * scopes feed defaultScope, while defaultScopes is stored unchanged and returned by
	 * getOptionKeys.
	 */
	public OAuth1Authenticator(String name, String authPrefix, String authHeaderName, String requestTokenUrl,
	String authorizeUrl, String accessTokenUrl, String signatureMethod, String version, String[] scopes,
	AuthParameter[] extraParams, String[] defaultScopes) {
		this.clientName = name;
		this.authPrefix = authPrefix;
		this.authHeaderName = authHeaderName;
		this.requestTokenUrl = requestTokenUrl;
		this.authorizeUrl = authorizeUrl;
		this.accessTokenUrl = accessTokenUrl;
		this.version = version;
		this.signatureMethod = signatureMethod;
		this.extraParams = extraParams;
		this.defaultScope = (scopes == null ? null : Strings.join(scopes, ' '));
		this.defaultScopes = defaultScopes;
	}

	@Override
	public void prepare(PropertySource propertySource) {
		// Initialize from properties
		this.accessToken = propertySource.getProperties().getChars("accesstoken");
		// An empty stored token counts as absent, so the final check throws unless the listener
		// supplies one.
		if ((this.accessToken != null) && (this.accessToken.length == 0)) {
			this.accessToken = null;
		}

		IOException lastError = null;
		try {
			String url = null;
			// The casts require the property source to be an AbstractSession; the listener's
			// redirect URI becomes the oauth_callback of the request-token call.
			RedirectListener listener = AuthHelper.createOAuthServer((AbstractSession) propertySource);
			url = listener.buildRedirectUri(null);
			fetchRequestToken((AbstractSession) propertySource, url);
			// A response without an oauth_token pair leaves requestToken null, and the login stops
			// here.
			if (this.requestToken == null) {
				throw PhoenixErrors.missingPropertyError("accesstoken");
			}
			// Blocks until the listener returns. Its password, trustPassword and privateKey carry
			// the token, secret and screen name in the same slots extractTokens fills.
			Credentials2 creds = listener.waitForResult();
			if (creds != null) {
				this.accessToken = creds.password;
				this.tokenSecret = creds.trustPassword;
				this.screenName = creds.privateKey;
			}
		} catch (IOException ex) {
			lastError = ex;
		}
		// I/O failures from the listener or the request are rethrown as the library's I/O error.
		if (lastError != null) {
			throw PhoenixErrors.ioError(lastError, null);
		}
		// Reached with a null token when the listener returned no credentials.
		if (this.accessToken == null) {
			throw PhoenixErrors.missingPropertyError("accesstoken");
		}
	}

	@Override
	public boolean needsAuthentication() {
		return accessToken == null;
	}

	/**
	 * The redirect URI is not placed in the result; only the request token is added as oauth_token
	 * to the resolved authorize URL.
	 */
	@Override
	public URI buildAuthUri(PropertySource propertySource, String redirectUri) {
		if (redirectUri == null) {
			redirectUri = getCallbackUrl(propertySource);
		}
		try {
			URIBuilder builder = new URIBuilder(resolveAuthorizeUrl(propertySource));
			builder.setParameter("oauth_token", this.requestToken);
			return builder.build();
		} catch (URISyntaxException ex) {
			throw PhoenixErrors.uriSyntaxError(ex);
		}
	}

	/**
	 * Reads parameters from the redirect's query and then from the body, in that order. For
	 * "?oauth_token=abc&oauth_verifier=xyz" it sets clientSecret to "abc" and keyPassword to "xyz"
	 * and returns true. An "error" pair stores its value in userName and ends the scan.
	 */
	@Override
	public boolean parseRedirect(URI redirectUri, Reader content, Credentials2 result) {
		String data = null;
		try {
			data = Strings.readFully(content, 0);
		} catch (IOException ex) {
			throw PhoenixErrors.ioError(ex, ex.getMessage());
		}

		// Check parameters ...
		boolean found = false;
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.addAll(URLEncodedUtils.parse(redirectUri, "UTF-8"));
		params.addAll(URLEncodedUtils.parse(data, Strings.CHARSET, '&'));
		for (NameValuePair pair : params) {
			if (pair.getName().equals("error")) {
				result.userName = pair.getValue();
				found = true;
				break;
			}
			if (pair.getName().equals("oauth_token")) {
				result.clientSecret = pair.getValue().toCharArray();
				found = true;
			} else if (pair.getName().equals("oauth_verifier")) {
				result.keyPassword = pair.getValue().toCharArray();
				found = true;
			}
		}
		return found;
	}

	/**
	 * credentials.keyPassword must already hold the verifier from parseRedirect. The tokens from
	 * the response are written into the same object, which is returned.
	 */
	public Credentials2 exchangeAuthCode(PropertySource propertySource, Credentials2 credentials, String callback) {
		HttpPost req = buildAccessTokenRequest(propertySource, credentials, callback);

		ApiResponse resp = ((AbstractSession) propertySource).execute(req, OperationKind.LOGIN, null, ResponseFormat.HTML,
		"OAuth1:login:code");
		extractTokens(resp, credentials);
		return credentials;
	}

	private final HttpPost buildAccessTokenRequest(PropertySource propertySource, Credentials2 credentials, String callback) {
		Properties properties = propertySource.getProperties().toProperties();
		String clientId = getRequiredProperty(properties, "clientid", null);
		String clientSecret = getRequiredProperty(properties, "clientsecret", null);

		// Falls back to the out-of-band callback value when none is given.
		if (callback == null) {
			callback = "urn:ietf:wg:oauth:1.0:oob";
		}
		HttpPost post = new HttpPost(resolveAccessTokenUrl(propertySource));

		String requestNonce = newNonce();
		String requestTimestamp = timestampNow();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_consumer_key", clientId));
		params.add(new BasicNameValuePair("oauth_nonce", requestNonce));
		params.add(new BasicNameValuePair("oauth_signature_method", getSignatureMethod()));
		params.add(new BasicNameValuePair("oauth_timestamp", requestTimestamp));
		params.add(new BasicNameValuePair("oauth_version", getVersion()));
		addOAuthParams(params, properties, false);

		// The parameters are sorted before signing so the base string lists them in a fixed order.
		Collections.sort(params, new NameValuePairComparator());

		String signature = null;
		try {
			// The key is the consumer secret plus '&' with an empty token-secret part, because no
			// token secret exists yet.
			signature = sign(propertySource, "POST", post.getURI().toString(), clientSecret + '&', params);
		} catch (Exception ex) {
			return null;
		}
		// These four pairs are added after signing, so they go into the form body but not into the
		// signature base string.
		params.add(new BasicNameValuePair("oauth_token", this.requestToken));
		params.add(new BasicNameValuePair("oauth_signature", signature));
		params.add(new BasicNameValuePair("oauth_verifier", new String(credentials.keyPassword)));
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		post.setEntity(new UrlEncodedFormEntity(params, Strings.CHARSET));
		return post;
	}

	/**
	 * Yields null when the resolver finds no endpoint for the configured value.
	 */
	private final String resolveAccessTokenUrl(PropertySource propertySource) {
		SchemedUrl schemedUrl = EndpointResolver.resolveEndpoint(propertySource.getProperties(), this.accessTokenUrl);
		return schemedUrl == null ? null : schemedUrl.value;
	}

	public String getAuthHeaderPrefix() {
		return this.authPrefix == null ? "OAuth " : this.authPrefix;
	}

	public String getAuthHeaderName() {
		return this.authHeaderName == null ? "Authorization" : this.authHeaderName;
	}

	public String getSignatureMethod() {
		return this.signatureMethod == null ? "PLAINTEXT" : this.signatureMethod;
	}

	public String getVersion() {
		return this.version == null ? "1.0" : this.version;
	}

	/**
	 * Whole seconds since the epoch; for example 12345678 ms becomes "12345".
	 */
	private static String timestampNow() {
		return Long.toString(System.currentTimeMillis() / 1000L);
	}

	/**
	 * A random UUID with its dashes removed, leaving 32 hex characters.
	 */
	private static String newNonce() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	public String getScreenName() {
		return new String(this.screenName);
	}

	@Override
	public String getName() {
		return this.clientName;
	}

	@Override
	public AuthType getType() {
		return AuthType.OAuth1;
	}

	@Override
	public String[] getOptionKeys() {
		return this.defaultScopes;
	}

	@Override
	public boolean isSessionBound() {
		return false;
	}

	@Override
	public boolean hasPasswordField() {
		return false;
	}

	/**
	 * Works through its side effect: requestToken stays unchanged if the response carries no
	 * oauth_token.
	 */
	private final void fetchRequestToken(AbstractSession session, String callback) {
		HttpPost request = buildRequestTokenRequest(session, callback);
		ApiResponse response = session.execute(request, OperationKind.LOGIN, null,
		ResponseFormat.HTML, "OAuth1:login:code");
		extractOAuthToken(response);
	}

	/**
	 * Builds a POST whose OAuth parameters travel only in the Authorization header, not in a body.
	 */
	private final HttpPost buildRequestTokenRequest(AbstractSession sess, String callback) {
		Properties properties = sess.getProperties().toProperties();
		String clientId = getRequiredProperty(properties, "clientid", null);
		String clientSecret = getRequiredProperty(properties, "clientsecret", null);
		if (callback == null) {
			callback = "urn:ietf:wg:oauth:2.0:oob";
		}
		try {
			HttpPost httpRequest = new HttpPost(resolveRequestTokenUrl(sess));
			
			String requestNonce = newNonce();
			String requestTimestamp = timestampNow();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("oauth_consumer_key", clientId));
			params.add(new BasicNameValuePair("oauth_nonce", requestNonce));
			params.add(new BasicNameValuePair("oauth_signature_method", getSignatureMethod()));
			params.add(new BasicNameValuePair("oauth_timestamp", requestTimestamp));
			params.add(new BasicNameValuePair("oauth_version", getVersion()));
			// The callback is URL-encoded here and encoded again inside the base string by sign.
			params.add(new BasicNameValuePair("oauth_callback", URLEncoder.encode(callback.toString(), "UTF-8")));

			addOAuthParams(params, properties, false);

			Collections.sort(params, new NameValuePairComparator());

			String signature = null;
			// With PLAINTEXT the raw consumer secret is the signature; otherwise sign computes an
			// HMAC over the sorted parameters.
			if (getSignatureMethod().equalsIgnoreCase("PLAINTEXT")) {
				signature = clientSecret;
			} else {
				signature = sign(sess, "POST", httpRequest.getURI().toString(), clientSecret + '&', params);
			}

			httpRequest.setHeader("Authorization",
			buildAuthorizationHeader(sess, params, "oauth_signature=\"" + signature + '"'));

			return httpRequest;
		} catch (Exception ex) {
			throw PhoenixErrors.missingPropertyError("accesstoken");
		}

	}

	/**
	 * Joins the pairs as name=value with '&' in list order, without encoding each value. It then
	 * builds "METHOD&enc(url)&enc(query)"; for method POST, url "u" and pairs a=1,b=2 this gives
	 * "POST&u&a%3D1%26b%3D2".
	 */
	private final String sign(PropertySource propertySource, String method, String url, String key,
	List<NameValuePair> params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			NameValuePair pair = (NameValuePair) params.get(i);
			if (i > 0) {
				query.append("&");
			}
			query.append(pair.getName() + "=" + pair.getValue());
		}
		String value = null;
		try {
			// Signature base string: method, URL and parameters, each URL-encoded
			value = String.format("%s&%s&%s", new Object[] {
            URLEncoder.encode(method, "UTF8"),
            URLEncoder.encode(url, "UTF-8"),
            URLEncoder.encode(query.toString(), "UTF8")
         });
			// With HMAC the base string is signed with key. With PLAINTEXT the key itself is
			// returned, for example "secret&".
			if (!"PLAINTEXT".equalsIgnoreCase(getSignatureMethod())) {
				try {
					value = computeHmac(value, key);
				} catch (NoSuchAlgorithmException ex) {
					// A missing MAC algorithm makes the signature null.
					return null;
				}
			} else {
				value = key;
			}
			// The result is URL-encoded once more, so Base64 characters such as '+', '/' and '='
			// leave as %2B, %2F and %3D.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw PhoenixErrors.ioError(ex, ex.getMessage());
		}
	}

	public String resolveScope(Properties properties) {
		String scope = (String) properties.get("scope");
		return Strings.isBlank(scope) ? this.defaultScope : scope;
	}

	private final String resolveRequestTokenUrl(PropertySource propertySource) {
		SchemedUrl schemedUrl = EndpointResolver.resolveEndpoint(propertySource.getProperties(), this.requestTokenUrl);
		return schemedUrl == null ? null : schemedUrl.value;
	}

	/**
	 * Appends each configured extra parameter whose flag is null or equal to flag; every caller in
	 * this class passes false.
	 */
	private final void addOAuthParams(List<NameValuePair> params, Properties properties, boolean flag) {
		if (this.extraParams != null) {
			for (AuthParameter param : this.extraParams) {
				if ((param.getFlag() == null) || (param.getFlag().booleanValue() == flag)) {
					params.add(new BasicNameValuePair(param.getName(),
					resolveParam(properties, param.getValue())));
				}
			}
		}
	}

	/**
	 * Value rules: null gives "", a quoted literal such as "'abc'" gives "abc", "*ip" and "*state"
	 * give cached generated values, and anything else is a property lookup that may return null.
	 */
	private final String resolveParam(Properties properties, String propValueName) {
		if (propValueName == null) {
			return "";
		}
		int len = propValueName.length();
		if ((len >= 2) && (propValueName.charAt(0) == '\'') && (propValueName.charAt(len - 1) == '\'')) {
			return propValueName.substring(1, len - 1);
		}
		if ("*ip".equals(propValueName)) {
			// Uses the client IP when one resolves, otherwise 32 random hex characters, prefixed
			// with "d2c-" in both cases.
			if (this.deviceIp == null) {
				this.deviceIp = Strings.resolveClientIp(Boolean.valueOf(false));
				if (this.deviceIp == null) {
					this.deviceIp = UUID.randomUUID().toString().replace("-", "");
				}
				this.deviceIp = ("d2c-" + this.deviceIp);
			}
			return this.deviceIp;
		}
		if ("*state".equals(propValueName)) {
			// Hashes the client id, client secret and a random UUID once per instance, so every
			// later request sends the same state.
			if (this.state == null) {
				StringBuilder builder = new StringBuilder();
				builder.append(properties.getProperty("clientid", "")).append(properties.getProperty("clientsecret", ""));
				builder.append(UUID.randomUUID().toString());
				this.state = Strings.digest(builder.toString());
			}
			return this.state;
		}
		return properties.getProperty(propValueName);
	}

	/**
	 * Produces the prefix followed by name="value" pairs joined by ", ", such as OAuth a="1",
	 * b="2", with the signature fragment appended last. Values are inserted as given.
	 */
	private final String buildAuthorizationHeader(AbstractSession session, List<NameValuePair> params, String signature) {
		StringBuilder builder = new StringBuilder(getAuthHeaderPrefix());
		for (int i = 0; i < params.size(); i++) {
			NameValuePair pair = (NameValuePair) params.get(i);
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(pair.getName()).append("=\"").append(pair.getValue()).append('"');
		}
		if (signature != null) {
			builder.append(", " + signature);
		}
		return builder.toString();
	}

	/**
	 * The body text node's toString is its JSON form, so the first and last characters, the
	 * quotes, are cut off. For "oauth_token=t&oauth_token_secret=s" requestToken becomes "t". Key
	 * matching ignores case.
	 */
	private final void extractOAuthToken(ApiResponse response) {
		JsonNode node = Strings.findPath(response.getBody(), "html/body/#text");
		if (node == null) {
			return;
		}
		String text = node.toString();
		// Each pair is split on '='; only the text between the first and second '=' is taken as
		// the value.
		String body = text.substring(1, text.length() - 1);
		String[] pairs = body.split("&");
		for (String pair : pairs) {
			String[] keyValue = pair.split("=");
			if (keyValue[0].toLowerCase().equals("oauth_token")) {
				this.requestToken = keyValue[1];
			}
		}
	}

	/**
	 * Maps oauth_token to password, oauth_token_secret to trustPassword and screen_name to
	 * privateKey; other keys are skipped, and a missing body text node leaves credentials
	 * untouched.
	 */
	private final void extractTokens(ApiResponse response, Credentials2 credentials) {
		JsonNode node = Strings.findPath(response.getBody(), "html/body/#text");
		if (node == null) {
			return;
		}
		String text = node.toString();
		String body = text.substring(1, text.length() - 1);
		String[] pairs = body.split("&");
		for (String pair : pairs) {
			String[] keyValue = pair.split("=");
			String key = keyValue[0].toLowerCase();
			if (key.equals("oauth_token")) {
				credentials.password = keyValue[1].toCharArray();
			} else if (key.equals("oauth_token_secret")) {
				credentials.trustPassword = keyValue[1].toCharArray();
			} else if (key.equals("user_id")) {
				// user_id is ignored
				;
			} else if (key.equals("screen_name")) {
				credentials.privateKey = keyValue[1].toCharArray();
			}
		}
	}

	/**
	 * Expects the value stored as a char array; a non-empty one is returned as a String. When it
	 * is missing or empty, the default is used, and every caller here passes null, so that case
	 * throws.
	 */
	private static String getRequiredProperty(Properties properties, String name, String defaultValue) {
		char[] chars = (char[]) properties.get(name);
		if ((chars != null) && (chars.length != 0)) {
			return new String(chars);
		}
		if (defaultValue != null) {
			return defaultValue;
		}
		throw PhoenixErrors.missingPropertyError(name);
	}

	/**
	 * Refreshing reruns the whole interactive login rather than using a refresh token.
	 */
	@Override
	public void refresh(PropertySource propertySource) {
		prepare(propertySource);
	}

	@Override
	public void clear(PropertySource propertySource) {
		// Nothing to clear
	}

	@Override
	public void addAuthHeader(PropertySource propertySource, HttpRequestBase request, OperationKind operationKind) {
		// Login calls are skipped because the token requests carry their own OAuth header, and
		// calls before authentication are left unsigned.
		if ((operationKind == OperationKind.LOGIN) || (this.accessToken == null)) {
			return;
		}
		String header = buildRequestSignature(propertySource, request);
		// A null header means signing failed, and the request then goes out without one.
		if (header != null) {
			request.setHeader(getAuthHeaderName(), header);
		}
		if (Strings.isBlank(getScreenName())) {
			return;
		}
		// screen_name is appended to the query only after the header is built, so it is not among
		// the signed parameters.
		ParamBuffer paramBuffer = new ParamBuffer(request.getURI());
		paramBuffer.put("screen_name", getScreenName());
		request.setURI(paramBuffer.build());
	}

	@Override
	public void handleResponse(HttpResponse response, OperationKind operationKind) {
		// Default implementation does nothing
	}

	private final String buildRequestSignature(PropertySource propertySource, HttpRequestBase request) {
		Properties properties = ((AbstractSession) propertySource).getProperties().toProperties();
		String clientId = getRequiredProperty(properties, "clientid", null);
		String clientSecret = getRequiredProperty(properties, "clientsecret", null);

		String method = "GET";
		// The query string is cut from the URL, and its decoded pairs are signed together with the
		// OAuth parameters, as the base string rules require.
		String baseUrl = request.getURI().toString().split("\\?")[0];
		List<NameValuePair> parsedParams = URLEncodedUtils.parse(request.getURI(), "UTF-8");
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		for (NameValuePair pair : parsedParams) {
			queryParams.add(pair);
		}
		String requestNonce = newNonce();
		String requestTimestamp = timestampNow();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_consumer_key", clientId));
		params.add(new BasicNameValuePair("oauth_nonce", requestNonce));
		params.add(new BasicNameValuePair("oauth_signature_method", getSignatureMethod()));
		params.add(new BasicNameValuePair("oauth_timestamp", requestTimestamp));
		params.add(new BasicNameValuePair("oauth_token", new String(this.accessToken)));
		params.add(new BasicNameValuePair("oauth_version", getVersion()));

		addOAuthParams(params, properties, false);
		params.addAll(queryParams);

		Collections.sort(params, new NameValuePairComparator());

		String key = null;
		try {
			// Key is enc(consumer secret) + "&" + enc(token secret); a null tokenSecret would fail
			// here, so prepare must have supplied one.
			key = URLEncoder.encode(clientSecret, "UTF-8") + "&" + URLEncoder.encode(new String(this.tokenSecret), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw PhoenixErrors.ioError(ex, ex.getMessage());
		}
		String signature;
		try {
			signature = sign(propertySource, method, baseUrl, key, params);
		} catch (Exception ex) {
			return null;
		}
		String signatureParam = "oauth_signature=\"" + signature + '"';
		// Query parameters are signed but not sent in the header
		params.removeAll(queryParams);
		return buildAuthorizationHeader((AbstractSession) propertySource, params, signatureParam);
	}

	/**
	 * Key and data are turned into bytes with the platform default charset, and the raw MAC is
	 * Base64-encoded and trimmed.
	 */
	private final String computeHmac(String data, String key) throws NoSuchAlgorithmException {
		String macAlgorithm = null;

		macAlgorithm = toMacAlgorithm(getSignatureMethod());

		byte[] rawHmac = null;
		byte[] keyBytes = key.getBytes();
		SecretKeySpec signingKey = new SecretKeySpec(keyBytes, macAlgorithm);

		Mac mac = null;
		try {
			mac = Mac.getInstance(macAlgorithm);
			mac.init(signingKey);
		} catch (InvalidKeyException e) {
			return null;
		}

		rawHmac = mac.doFinal(data.getBytes());
		data = Base64Encoder.encode(rawHmac);
		return data.trim();
	}

	/**
	 * Only HMAC-SHA1 is mapped, to the JCE name HmacSHA1; any other method name yields null.
	 */
	private final String toMacAlgorithm(String algorithm) {
		String macName = null;
		if (algorithm.equalsIgnoreCase("HMAC-SHA1")) {
			macName = "HmacSHA1";
		}
		return macName;
	}

	/**
	 * Always null, so buildAuthUri's fallback leaves redirectUri null.
	 */
	private final String getCallbackUrl(PropertySource propertySource) {
		return null;
	}

	/**
	 * Resolves the authorize endpoint through the same resolver as the token URLs, giving null
	 * when nothing matches.
	 */
	private final String resolveAuthorizeUrl(PropertySource propertySource) {
		SchemedUrl schemedUrl = EndpointResolver.resolveEndpoint(propertySource.getProperties(), this.authorizeUrl);
		return schemedUrl == null ? null : schemedUrl.value;
	}
}
