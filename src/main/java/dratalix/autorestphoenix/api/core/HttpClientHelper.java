/*
 * Builds the HTTP client settings for a dialect and its connection properties. The constructor
 * reads the timeout, read-ahead and proxy settings once and keeps them in final fields, and
 * configure then applies them to an HttpClientBuilder. The proxy host and port come from
 * connection properties first and JVM system properties second. They produce separate request
 * configs for http and https, which are exposed through the two getters. configure registers plain
 * and TLS socket factories, sizes a pooling connection manager, turns off retries and compression,
 * and installs the authentication schemes, including a local Basic scheme that builds its header
 * in a char buffer.
 */
package dratalix.autorestphoenix.api.core;

import java.util.Properties;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BufferedHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.type.NumberFormatter;
import dratalix.autorestutil.Base64Codec;

public class HttpClientHelper {
      // Requests are never retried
      private static final HttpRequestRetryHandler RETRY_HANDLER = new DefaultHttpRequestRetryHandler(0, false);
      /**
       * Also serves as the prefix of system properties such as http.proxyHost and as the registry
       * key that picks a socket factory.
       */
      private static final String HTTP_SCHEME = "http";
      private static final String HTTPS_SCHEME = "https";

      // Contains config to be used by all requests if context doesn't specify one
      private final RequestConfig defaultConfig;
      // Contains config to be used by http requests if context doesn't specify one
      private final RequestConfig httpConfig;
      // Contains config to be used by https requests if context doesn't specify one
      private final RequestConfig httpsConfig;
      /**
       * Sent as the User-Agent header; it is built from the dialect URL in the constructor.
       */
      private final String userAgent;
      private final CredentialsProvider credentialsProvider;
      /**
       * Milliseconds, used as the connect timeout, the connection-request timeout and the socket
       * read timeout.
       */
      private final int socketTimeout;
      /**
       * Connection property readahead; a value above zero enlarges the connection pool in
       * configure.
       */
      private final int readAhead;

      /**
       * Connection properties handed to the TLS socket factory when configure runs.
       */
      private Properties properties;

      public HttpClientHelper(JdbcDialect dialect, ConnectionProperties props) {
            this.userAgent = "Example " + dialect.getUrl() + " Driver";
            // wstimeout is in seconds and is multiplied as a long so it cannot overflow: 30 gives
            // 30000 ms, while 3000000 would give 3000000000 and is clamped to Integer.MAX_VALUE.
            this.socketTimeout = (int) Math.min(Integer.MAX_VALUE, props.getInteger("wstimeout") * 1000L);
            this.readAhead = props.getInteger("readahead");
            // Every request made with this config ignores cookies, and no proxy is set on it.
            this.defaultConfig = RequestConfig.custom().setConnectTimeout(socketTimeout)
                  .setConnectionRequestTimeout(socketTimeout).setCookieSpec("ignoreCookies").build();

            /*
             * Configure the system proxy for HTTP and HTTPS requests. These will be used when the request context
             * doesn't override it.
             */
            final String httpProxyHost = getProxyHost(props, HTTP_SCHEME);
            final String httpsProxyHost = getProxyHost(props, HTTPS_SCHEME);
            // 0 means not set
            final int httpProxyPort0 = getProxyPort(props, HTTP_SCHEME);
            final int httpsProxyPort0 = getProxyPort(props, HTTPS_SCHEME);

            String proxyUser = props.getString("proxyuser");
            char[] proxyPassword = props.getChars("proxypassword");
            ProxyConfig pcfg = new ProxyConfig();
            // Proxy credentials are attached only when both user and password are non-empty;
            // otherwise they stay null and configureProxy builds no credentials provider.
            if (!Strings.isEmpty(proxyUser) && !Strings.isEmpty(proxyPassword))
                  pcfg.credentials = new UsernamePasswordCredentials(proxyUser, new String(proxyPassword));

            ProxyConfig pcfg0;

            /*
             * Configure the http proxy details
             */
            pcfg0 = pcfg;
            // pcfg0 and pcfg are the same object, so a provider built during the http step stays
            // in it unless the https step builds a new one; credentialsProvider takes whatever is
            // there after both steps.
            pcfg0.config = defaultConfig;
            // A port of 0 falls back to the scheme's standard port, which is 80 here and 443 in
            // the https step.
            configureProxy(pcfg0, httpProxyHost, httpProxyPort0 == 0 ? 80 : httpProxyPort0);
            // When no proxy host is found, configureProxy sets the slot to null, so httpConfig is
            // then null rather than defaultConfig.
            this.httpConfig = pcfg0.config;

            /*
             * Configure the https proxy details
             */
            pcfg0 = pcfg;
            pcfg0.config = defaultConfig;
            configureProxy(pcfg0, httpsProxyHost, httpsProxyPort0 == 0 ? 443 : httpsProxyPort0);
            this.httpsConfig = pcfg0.config;

            // Use same credential configuration for http and https
            // if null will use default
            this.credentialsProvider = pcfg0.provider;

            this.properties = props.toProperties();
      }

      /**
       * Works through the mutable holder so it can hand back both the new config and an optional
       * credentials provider to the constructor.
       */
      private static void configureProxy(ProxyConfig proxyConfig, String proxyHost, int proxyPort) {

            if (Strings.isEmpty(proxyHost)) {
                  proxyConfig.config = null;
            } else {
                  HttpHost proxyServer = new HttpHost(proxyHost, proxyPort);
                  // copy starts from the config already in the slot, here defaultConfig, so the
                  // timeouts and cookie settings are kept and only the proxy is added.
                  proxyConfig.config = RequestConfig.copy(proxyConfig.config).setProxy(proxyServer).build();
                  if (proxyConfig.credentials != null) {
                        proxyConfig.provider = new BasicCredentialsProvider();
                        // The credentials are scoped to this proxy host and port, so they match
                        // only challenges from that proxy.
                        AuthScope scope = new AuthScope(proxyHost, proxyPort);
                        proxyConfig.provider.setCredentials(scope, proxyConfig.credentials);
                  }
            }

      }

      public RequestConfig getHttpConfig() {
            return this.httpConfig;
      }

      public RequestConfig getHttpsConfig() {
            return this.httpsConfig;
      }

	/*
	 * Get the HTTP proxy host based on connection properties and system properties.
	 */

      private static final String getProxyHost(ConnectionProperties props, String scheme) {
            // Never returns null. The connection property wins, then the system property such as
            // https.proxyHost is used, and a missing value becomes the empty string.
            String proxyHost = props.getString("proxyhost");
            if (Strings.isEmpty(proxyHost)) {
                  proxyHost = scheme == null ? null : System.getProperty(scheme + ".proxyHost");
            }
            if (proxyHost == null) {
                  proxyHost = "";
            }
            return proxyHost;
      }

      /*
       * Get the HTTP proxy port based on connection properties and system properties, 0 if not set or invalid.
       */
      private static final int getProxyPort(ConnectionProperties props, String scheme) {
            // A null or 0 connection property falls back to the system property. For example,
            // proxyport 0 with https.proxyPort set to 8443 gives 8443, while 70000 is out of
            // range, gives 0, and the caller then uses 443.
            Integer proxyPort = props.getInteger("proxyport");
            if (proxyPort == null || proxyPort == 0) {
                  proxyPort = scheme == null ? 0
                        : NumberFormatter.toInteger(System.getProperty(scheme + ".proxyPort"));
            }
            if (proxyPort < 0 || proxyPort > 65535) {
                  proxyPort = 0;
            }
            return proxyPort;
      }


      /**
       * Sets the defaults on the client builder.
       *
       * @param clientBuilder
       *            http client builder.
       */
      public void configure(HttpClientBuilder clientBuilder) {

            if (userAgent == null) {
                  throw new IllegalArgumentException("Must use HttpClientHelper(PhoenixFactory,PhoenixProperties)"
                        + " not default constructor before calling the setup() methods");
            }
            // The socket read timeout is set here because the request config only carries the
            // connect and connection-request timeouts.
            clientBuilder.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(socketTimeout).build());

            final PlainConnectionSocketFactory psf = PlainConnectionSocketFactory.getSocketFactory();

            // for TLS, create HttpClient specific version of ConnectionSocketFactory
            final TlsSocketFactory tsf = new TlsSocketFactory(properties);

            // Connections pick a socket factory by URI scheme, and only http and https are
            // registered.
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                  .register(HTTPS_SCHEME, tsf).register(HTTP_SCHEME, psf).build();

            // The null arguments leave the connection factory and the DNS resolver at the library
            // defaults.
            final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
                  socketFactoryRegistry, null, null);

            /*
             * If we are doing readahead make sure the pool is big enough to handle it. The pool has at least
             * 20 connections, plus 2 extra per route, 1 for the execute then 1 to determine if there are more.
             */
            if (readAhead > 0) {
                  // With readahead 5, the total stays at max(20, 7) = 20 and each route allows 7.
                  // With readahead 30, both the total and the per-route limit become 32.
                  connManager.setMaxTotal(Math.max(20, readAhead + 2));
                  connManager.setDefaultMaxPerRoute(readAhead + 2);
            }

            clientBuilder.setConnectionManager(connManager);
            // do not compress content by default
            clientBuilder.disableContentCompression();

            // Supported authentication schemes
            Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                  .register("Basic", new BasicSchemeProvider())
                  .register("Digest", new DigestSchemeFactory())
                  .register("NTLM", new NTLMSchemeFactory())
                  .register("Negotiate", new SPNegoSchemeFactory())
                  .register("Kerberos", new KerberosSchemeFactory())
                  .build();

            // Registry keys are the challenge scheme names; Basic maps to the local provider
            // rather than the library's own Basic factory.
            clientBuilder.setDefaultAuthSchemeRegistry(authSchemeRegistry);

            clientBuilder.setRetryHandler(RETRY_HANDLER);

            // Without proxy credentials, the builder keeps its own default credentials provider.
            if (null != credentialsProvider) {
                  clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }
            // This default config carries no proxy; the configs that include a proxy are only
            // exposed through getHttpConfig and getHttpsConfig.
            clientBuilder.setDefaultRequestConfig(this.defaultConfig);
            clientBuilder.setUserAgent(userAgent);

      }

      /**
       * Same as HttpClient's BasicScheme implementation with a bit of streamlining.
       *
       */
      private static class BasicScheme extends RFC2617Scheme {

            private static final long serialVersionUID = -4505355736343428758L;
            /**
             * Set once a challenge has been processed; isComplete reports false until then.
             */
            private boolean completed = false;

            public BasicScheme() {
                  super(Consts.ASCII);
            }

            @Override
            public String getSchemeName() {
                  return "basic";
            }

            @Override
            public boolean isConnectionBased() {
                  // Not connection based, so the header is not tied to one pooled connection the
                  // way a connection-based scheme is.
                  return false;
            }

            @Override
            public boolean isComplete() {
                  return completed;
            }

            @Override
            public void processChallenge(final Header header) throws MalformedChallengeException {
                  // The superclass parses the challenge parameters and records whether the
                  // challenge came from a proxy, which isProxy reads later.
                  super.processChallenge(header);
                  this.completed = true;
            }

            @Override
            public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
                  // Delegates with a fresh empty context, so nothing from the caller's context
                  // reaches the header.
                  return authenticate(credentials, request, new BasicHttpContext());
            }

            /**
             * Builds the Basic authorization header from "user:password" encoded in Base64, using a char buffer
             * wrapped in a BufferedHeader.
             *
             * @param credentials
             * @param request
             * @param context
             * @return the authorization header
             * @throws AuthenticationException
             */
            @Override
            public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context)
                  throws AuthenticationException {

                  // User and password are encoded with Strings.CHARSET, and a null password is
                  // sent as the literal text null.
                  byte[] binBuffer = credentials.getUserPrincipal().getName().getBytes(Strings.CHARSET);
                  byte[] pswdBuffer = credentials.getPassword() == null ? "null".getBytes(Strings.CHARSET)
                        : credentials.getPassword().getBytes(Strings.CHARSET);
                  // The pair is laid out as user, colon, password: user ab with password xyz gives
                  // 2 + 1 + 3 = 6 bytes holding ab:xyz, which are then Base64-encoded.
                  int maxLen = binBuffer.length + 1 + pswdBuffer.length;
                  byte[] fullPair = new byte[maxLen];
                  System.arraycopy(binBuffer, 0, fullPair, 0, binBuffer.length);
                  fullPair[binBuffer.length] = (byte) ':';
                  System.arraycopy(pswdBuffer, 0, fullPair, binBuffer.length + 1, pswdBuffer.length);
                  char[] chars = Base64Codec.encode(fullPair);
                  // isProxy switches the header name so that a proxy challenge is answered with
                  // Proxy-Authorization.
                  String authHeaderName = this.isProxy() ? "Proxy-Authorization" : "Authorization";
                  String space = ": Basic ";
                  // The capacity is exact (name, then ": Basic ", then the Base64 chars), so the
                  // buffer never grows; BufferedHeader splits name and value at the first colon.
                  CharArrayBuffer buffer = new CharArrayBuffer(authHeaderName.length() + space.length() + chars.length);
                  buffer.append(authHeaderName);
                  buffer.append(space);
                  buffer.append(chars, 0, chars.length);
                  return new BufferedHeader(buffer);
            }

      }

      /**
       * Holds no state, so one provider can serve all threads; each call to create returns a new
       * BasicScheme because a scheme keeps per-challenge state.
       */
      @Contract(threading = ThreadingBehavior.IMMUTABLE)
      private static class BasicSchemeProvider implements AuthSchemeProvider {

            @Override
            public AuthScheme create(HttpContext context) {
                  return new BasicScheme();
            }
      }

      /**
       * A mutable holder that configureProxy fills in, because a Java method cannot return the
       * config and the provider together.
       */
      private static class ProxyConfig {
            CredentialsProvider provider = null;
            Credentials credentials = null;
            RequestConfig config = null;
      }

}
