/*
 * Fetches a page over HTTP with NT-style credentials and cuts out the text between two markers,
 * and separately builds a local OAuth redirect listener by reflection. fetchDelimitedValue builds
 * a new client on each call from the shared scheme registry that the static initializer fills. It
 * repeats the GET until it gets status 200 or runs out of retries, then decodes the body with
 * getCharset and searches it. Its finally block closes the response, request and client it opened,
 * whether it returns a value, returns null or throws.
 */
package dratalix.autorestphoenix.api.auth;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.Strings;

class AuthHelper {
    /**
     * Filled once in the static initializer and shared by every client that fetchDelimitedValue
     * builds; the initializer runs before any static method, so the field is set before it is
     * used.
     */
    private static Registry<AuthSchemeProvider> authSchemeRegistry;

    private AuthHelper() {
    }

    static String fetchDelimitedValue(int numberOfRetries, URI uri, String start, String end, String username,
                                      String password, String domain) throws IOException {
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        HttpGet request = null;
        try {
            // The local host name becomes the workstation in the NT credentials; a failed lookup
            // is an IOException and is rethrown unchanged.
            InetAddress inetAddress = InetAddress.getLocalHost();
            client = HttpClients.custom().setDefaultAuthSchemeRegistry(authSchemeRegistry).build();
            CredentialsProvider credentials = new BasicCredentialsProvider();
            // AuthScope.ANY offers the same credentials to whatever host, port or realm issues a
            // challenge, with whichever registered scheme the server picks.
            credentials.setCredentials(AuthScope.ANY, new NTCredentials(username, password,
                    inetAddress.getHostName(), domain));
            HttpClientContext clientContext = HttpClientContext.create();
            clientContext.setCredentialsProvider(credentials);
            request = new HttpGet(uri);
            int statusCode = -1;
            // Makes at most numberOfRetries + 1 attempts: with 2 it sends up to three requests,
            // while a negative count sends none, leaving status -1 and response null, so null is
            // returned.
            for (int x = 0; x <= numberOfRetries; x++) {
                // Releases the previous attempt's response before the next execute.
                Strings.closeQuietly(response);
                response = client.execute(request, clientContext);
                statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    break;
                }
            }

            // A final status other than 200 yields null rather than an exception.
            if (statusCode != 200 || response == null) {
                return null;
            }

            Charset charset = getCharset(response.getEntity());
            try (InputStreamReader in = new InputStreamReader(response.getEntity().getContent(), charset)) {
                String content = Strings.readFully(in, 0);
                int i1 = content.indexOf(start);
                int i2 = -1;
                if (i1 != -1) {
                    // The end marker is searched for only after the start marker: with start "["
                    // and end "]", the content x[abc]y yields abc, and a missing marker leaves i2
                    // at -1 and returns null.
                    i2 = content.indexOf(end, i1 + start.length());
                }

                if (i2 != -1) {
                    String nonce = content.substring(i1 + start.length(), i2);
                    return nonce;
                }
                return null;
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            // Any other exception is wrapped, so IOException is the method's only failure type.
            throw new IOException(e);
        } finally {
            Strings.closeQuietly(response);
            Strings.closeQuietly(request);
            Strings.closeQuietly(client);
        }
    }

    /**
     * Uses the charset parameter of the first Content-Type element; falls back to
     * Strings.CHARSET when the entity, header or parameter is absent or the name is
     * unknown.
     */
    private static Charset getCharset(HttpEntity entity) {
        Charset charset = null;
        if (entity != null) {
            Header contentType = entity.getContentType();
            if (contentType != null) {
                HeaderElement values[] = contentType.getElements();
                if (values.length > 0) {
                    NameValuePair param = values[0].getParameterByName("charset");
                    if (param != null) {
                        try {
                            charset = Charset.forName(param.getValue());
                        } catch (Exception e) {
                            // just ignore for now
                        }
                    }
                }
            }
        }
        return charset == null ? Strings.CHARSET : charset;
    }

    // the server class is loaded by reflection so that jetty is only needed at runtime
    static RedirectListener createOAuthServer(AbstractSession session) {
        try {
            Class<?> oAuthJettyServerClass = null;
            oAuthJettyServerClass = Class.forName("dratalix.phoenix.jetty.OAuthLocalJettyServer");
            // Requires a public constructor taking exactly one AbstractSession, and the new
            // instance must implement RedirectListener.
            Constructor<?> c = oAuthJettyServerClass
                    .getConstructor(new Class[]{AbstractSession.class});
            return (RedirectListener) c.newInstance(new Object[]{session});
        } catch (Exception ex) {
            // Any failure, including a missing class, a missing constructor or a failed cast,
            // becomes the error that PhoenixErrors.createError builds for code 9955.
            throw PhoenixErrors.createError(null, ex, 9955);
        }
    }


    static {
        authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create().register("NTLM", new NTLMSchemeFactory())
                .register("Basic", new BasicSchemeFactory()).register("Digest", new DigestSchemeFactory())
                .register("Negotiate", new SPNegoSchemeFactory()).register("Kerberos", new KerberosSchemeFactory())
                .build();
    }
}
