/*
 * Defines the AutoREST connection properties: name constants, allowed values, defaults and ranges,
 * plus one shared instance whose constructor registers each property with the inherited settings
 * registry. getAuthenticationMethods turns each authenticationmethod choice into an authenticator
 * object that lists the properties it uses. SecurityTokenValidator is attached to securitytoken,
 * and ZeroValueDefaulter is attached to the pool and fetch sizes.
 */
package dratalix.jdbc.autorest.adapter;

import dratalix.autorestphoenix.api.auth.AuthMethod;
import dratalix.autorestphoenix.api.auth.AuthParameter;
import dratalix.autorestphoenix.api.auth.BasicAuthMethod;
import dratalix.autorestphoenix.api.auth.ClientCredentialsAuthenticator;
import dratalix.autorestphoenix.api.auth.NoAuthMethod;
import dratalix.autorestphoenix.api.auth.OAuth1Authenticator;
import dratalix.autorestphoenix.api.auth.OAuth2Authenticator;
import dratalix.autorestphoenix.api.auth.TokenAuthMethod;
import dratalix.autorestphoenix.api.auth.UrlParameterAuthMethod;
import dratalix.autorestphoenix.api.props.ConnectionProperties2;
import dratalix.autorestphoenix.api.props.ValueNormalizer;
import dratalix.autorestphoenix.api.props.ZeroValueDefaulter;

public class AutoRESTProperties
  extends ConnectionProperties2
{
  public static final String ACCESS_TOKEN = "accesstoken";
  public static final String AUTH_HEADER = "authheader";
  public static final String AUTH_PARAM = "authparam";
  public static final String CLIENT_ID = "clientid";
  public static final String CLIENT_SECRET = "clientsecret";
  public static final String CREATE_MAP = "createmap";
  public static final String CREATE_MAP_NOT_EXIST = "NotExist";
  public static final String CREATE_MAP_FORCE_NEW = "ForceNew";
  public static final String CREATE_MAP_NO = "No";
  public static final String CREATE_MAP_SESSION = "Session";
  /**
   * Order matters: the CREATE_MAP_*_INDEX constants below are positions in this array, e.g.
   * CREATE_MAP_SESSION_INDEX 3 selects "Session", which is also the default.
   */
  public static final String[] CREATE_MAP_VALUES = { "NotExist", "ForceNew", "No", "Session" };
  public static final int CREATE_MAP_NOT_EXIST_INDEX = 0;
  public static final int CREATE_MAP_FORCE_NEW_INDEX = 1;
  public static final int CREATE_MAP_NO_INDEX = 2;
  public static final int CREATE_MAP_SESSION_INDEX = 3;
  public static final String DEFAULT_CREATE_MAP = "Session";
  public static final String ENCRYPTION_METHOD = "encryptionmethod";
  public static final String ENCRYPTION_SSL = "SSL";
  public static final String ENCRYPTION_NONE = "noEncryption";
  /**
   * ENCRYPTION_SSL_INDEX 0 and ENCRYPTION_NONE_INDEX 1 are positions in this array, so they must
   * be kept in step if values are added or reordered.
   */
  public static final String[] ENCRYPTION_METHOD_VALUES = { "SSL", "noEncryption" };
  public static final int ENCRYPTION_SSL_INDEX = 0;
  public static final int ENCRYPTION_NONE_INDEX = 1;
  public static final String DEFAULT_ENCRYPTION_METHOD = "SSL";
  public static final String AUTH_URI = "authuri";
  public static final String OAUTH_CODE = "oauthcode";
  public static final String LOGOFF_URI = "logoffuri";
  public static final String REDIRECT_URI = "redirecturi";
  public static final String SCOPE = "scope";
  public static final String TOKEN_URI = "tokenuri";
  public static final String PORT_NUMBER_KEY = "portNumber";
  /**
   * The 0..65535 range and default 0 match the portNumber registration in the constructor.
   */
  public static final int PORT_MIN_ALT = 0;
  public static final int PORT_DEFAULT = 0;
  public static final int PORT_MAX = 65535;
  public static final String READ_AHEAD = "readahead";
  /**
   * The 0..100 range and default 0 match the readahead registration.
   */
  public static final int READ_AHEAD_MIN = 0;
  public static final int READ_AHEAD_DEFAULT = 0;
  public static final int READ_AHEAD_MAX = 100;
  public static final String REFRESH_SCHEMA = "refreshschema";
  public static final boolean REFRESH_SCHEMA_DEFAULT = false;
  public static final String REFRESH_TOKEN = "refreshtoken";
  public static final String SECURITY_TOKEN = "securitytoken";
  public static final String SERVER_NAME = "serverName";
  public static final String SERVER_PATH = "serverpath";
  public static final String SERVER_PATH_DEFAULT = "";
  public static final String WS_FETCH_SIZE = "wsfetchsize";
  /**
   * The fetch size defaults to its own maximum, 10000; its registration uses the bounds 1..10000
   * and attaches ZeroValueDefaulter.
   */
  public static final int WS_FETCH_SIZE_DEFAULT = 10000;
  public static final int WS_FETCH_SIZE_MIN = 1;
  public static final int WS_FETCH_SIZE_MAX = 10000;
  public static final String WS_POOL_SIZE = "wspoolsize";
  /**
   * Pool size accepts 0..1000 with default 1, as registered below with ZeroValueDefaulter
   * attached.
   */
  public static final int WS_POOL_SIZE_DEFAULT = 1;
  public static final int WS_POOL_SIZE_MIN = 0;
  public static final int WS_POOL_SIZE_MAX = 1000;
  public static final String WS_RETRY_COUNT = "wsretrycount";
  /**
   * Retry count has a default of 5 but no min or max constants, and its registration passes no
   * range.
   */
  public static final int WS_RETRY_COUNT_DEFAULT = 5;
  public static final String WS_TIMEOUT = "wstimeout";
  public static final int WS_TIMEOUT_DEFAULT = 120;
  public static final int WS_TIMEOUT_MIN = 0;
  public static final int WS_TIMEOUT_MAX = 2147483;
  /**
   * Declared after every other static field, so CREATE_MAP_VALUES and ENCRYPTION_METHOD_VALUES,
   * which the constructor passes to register, are already initialized when it runs; declared
   * earlier, the constructor would see those arrays as null.
   */
  public static final AutoRESTProperties INSTANCE = new AutoRESTProperties();
  
  /**
   * Private, so INSTANCE is the only object; the message base name passed to super is the same one
   * LocalSettings uses.
   */
  private AutoRESTProperties()
  {
    super("dratalix.jdbc.autorest.AutoRESTLocal");
    
    // Each key is the full property name, a bar, then a short alias, e.g. "oauthcode" with alias
    // "OAC".
    getSettings().register("oauthcode|OAC", false, null);
    getSettings().register("refreshtoken|RTOK", true, null);
    getSettings().register("scope|OAS", false, false, false, (String)null, (ValueNormalizer)null);
    getSettings().register("accesstoken|ATOK", false, null);
    getSettings().register("clientsecret|CLSE", true, null);
    getSettings().register("clientid|CID", true, null);
    getSettings().register("refreshschema|RS", false, false, false, Boolean.valueOf(false), null);
    // Range 0..2147483 with default 120, the same as the WS_TIMEOUT_* constants; seconds times 1000
    // must fit in an int.
    getSettings().register("wstimeout|WST", false, false, false, Integer.valueOf(120), 0, 2147483, null);
    getSettings().register("wsretrycount|WSRC", false, false, false, Integer.valueOf(5), null);
    getSettings().register("wspoolsize|WSPS", false, false, false, Integer.valueOf(1), 0, 1000, new ZeroValueDefaulter());
    getSettings().register("wsfetchsize|WSFS", false, false, false, Integer.valueOf(10000), 1, 10000, new ZeroValueDefaulter());
    getSettings().register("readahead|RA", false, false, false, Integer.valueOf(0), 0, 100, null);
    // serverpath defaults to an empty string rather than null.
    getSettings().register("serverpath|SRVP", true, true, false, "", null);
    getSettings().register("portNumber|PORT", true, true, false, Integer.valueOf(0), 0, 65535, null);
    // serverName has no default; AutoRESTImplConnection.qualifyName appends it to the catalog name
    // only when it is set and non-empty.
    getSettings().register("serverName|SRVR", true, true, false, (String)null, (ValueNormalizer)null);
    // The allowed-value list is ENCRYPTION_METHOD_VALUES and the default is "SSL".
    getSettings().register("encryptionmethod|EM", true, true, false, "SSL", ENCRYPTION_METHOD_VALUES, null);
    // SecurityTokenValidator raises a missing-property error when authenticationmethod is
    // UrlParameter or HttpHeader and securitytoken is unset.
    getSettings().register("securitytoken|STK", true, new SecurityTokenValidator());
    getSettings().register("authparam|AP", false, false, false, (String)null, (ValueNormalizer)null);
    getSettings().register("authheader|AH", false, false, false, (String)null, (ValueNormalizer)null);
    getSettings().register("wsretrycount|WSRC", false, false, false, Integer.valueOf(5), null);
    getSettings().register("wsfetchsize|WSFS", false, false, false, Integer.valueOf(10000), 1, 10000, new ZeroValueDefaulter());
    // createmap defaults to "Session", index 3 in CREATE_MAP_VALUES.
    getSettings().register("createmap|CM", false, false, false, "Session", CREATE_MAP_VALUES, null);
    getSettings().register("authuri|O2AU", false, false, false, (String)null, (ValueNormalizer)null);
    getSettings().register("tokenuri|O2TU", false, false, false, (String)null, (ValueNormalizer)null);
    getSettings().register("redirecturi|O2RU", false, false, false, (String)null, (ValueNormalizer)null);
    getSettings().register("logoffuri|O2LU", false, false, false, (String)null, (ValueNormalizer)null);
    // _userhash has no short alias and is handled by the inherited UserHashHandler.
    getSettings().register("_userhash", true, false, false, "", new ConnectionProperties2.UserHashHandler());
    // Each name except "None" is passed as the name of one authenticator built in
    // getAuthenticationMethods; "None" is the default.
    getSettings().register("authenticationmethod|AM", true, false, false, "None", new String[] {"None", "UrlParameter", "HttpHeader", "Basic", "Google", "TwitterApp", "TwitterUser", "OAuth2" }, null);
  }
  
  /**
   * Builds a new array on each call, with one authenticator per authenticationmethod choice in the
   * same order as registered, starting with NoAuthMethod. The trailing string arrays list the
   * connection properties each method draws on, e.g. Basic uses user, password and authheader. The
   * generic OAuth2 entry also lists authuri, tokenuri, redirecturi and logoffuri, which
   * OAuthAdapter can also read from the REST configuration node.
   */
  @Override
  public AuthMethod[] getAuthenticationMethods()
  {
    return new AuthMethod[] {
      new NoAuthMethod(), 
      new UrlParameterAuthMethod("UrlParameter", null, new String[] { "securitytoken" }, new String[] { "authparam", "securitytoken" }), 
      new TokenAuthMethod("HttpHeader", null, new String[] { "authheader", "securitytoken" }), 
      new BasicAuthMethod("Basic", null, null, null, new String[] { "user", "password", "authheader" }), 
      
      new OAuth2Authenticator("Google", null, null, false, false, "https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", null, null, null, null, null, new AuthParameter[] { new AuthParameter("access_type", "'offline'", true), new AuthParameter("approval_prompt", "'force'", true) }, new String[] { "clientid", "clientsecret", "accesstoken", "refreshtoken", "oauthcode", "scope" }), 
      new ClientCredentialsAuthenticator("TwitterApp", "https://api.twitter.com/oauth2/token"), 
      
      new OAuth1Authenticator("TwitterUser", null, null, "https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/authorize", "https://api.twitter.com/oauth/access_token", "HMAC-SHA1", null, new String[] { "full" }, null, new String[] { "user", "password", "clientid", "clientsecret", "accesstoken", "refreshtoken", "oauthcode", "scope" }), 
      new OAuth2Authenticator("OAuth2", null, null, true, false, null, null, null, null, null, null, null, null, new String[] { "user", "password", "clientid", "clientsecret", "accesstoken", "refreshtoken", "oauthcode", "scope", "authuri", "tokenuri", "redirecturi", "logoffuri" }) };
  }
}
