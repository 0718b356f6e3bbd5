/*
 * upgrade wraps an already connected socket in a TLS socket from the context createContext builds,
 * then handshakes before returning it, so certificate and protocol failures surface as exceptions
 * from upgrade. createContext picks the trust managers from the properties; a store that cannot be
 * read or a missing algorithm becomes a ConfigurationException carrying the truststore setting.
 */
package dratalix.autorestutil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Lays TLS over a connected plain socket, trusting the certificates of the "truststore" file
 * (password "truststorepassword", default: the JVM's), or every certificate when
 * "validateservercertificate" is false; otherwise the server's certificate must name the host.
 */
public final class SocketUpgrader
{
   private SocketUpgrader()
   {
   }

   public static Socket upgrade(String host, int port, Socket plain, boolean autoClose, String[] protocols,
         Properties properties) throws IOException, ConfigurationException
   {
      // Only the word false, in any case and with spaces around it, turns checking off; a missing
      // property counts as true.
      boolean validate = !"false".equalsIgnoreCase(properties.getProperty("validateservercertificate", "true").trim());
      // autoClose decides whether closing the TLS socket also closes the plain one.
      SSLSocket sock = (SSLSocket) createContext(properties, validate).getSocketFactory()
            .createSocket(plain, host, port, autoClose);
      // A null or empty protocol list keeps the provider's default protocols.
      if (protocols != null && protocols.length > 0) sock.setEnabledProtocols(protocols);
      if (validate) {
         SSLParameters params = sock.getSSLParameters();
         // The HTTPS algorithm makes the handshake compare the host name with the server
         // certificate.
         params.setEndpointIdentificationAlgorithm("HTTPS");
         sock.setSSLParameters(params);
      }
      sock.startHandshake();
      return sock;
   }

   private static SSLContext createContext(Properties properties, boolean validate) throws ConfigurationException
   {
      String store = properties.getProperty("truststore");
      try {
         // Left null, the managers make SSLContext.init fall back to the JVM's default trust
         // store.
         TrustManager[] managers = null;
         if (!validate) {
            managers = new TrustManager[] { new X509TrustManager() {
               public void checkClientTrusted(X509Certificate[] chain, String authType) { }
               public void checkServerTrusted(X509Certificate[] chain, String authType) { }
               public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } };
         } else if (store != null && !store.trim().isEmpty()) {
            String pw = properties.getProperty("truststorepassword");
            // The store file must be in the JVM's default key store type.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(store.trim())) {
               ks.load(in, pw == null ? null : pw.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            managers = tmf.getTrustManagers();
         }
         SSLContext ctx = SSLContext.getInstance("TLS");
         ctx.init(null, managers, null);
         return ctx;
      } catch (GeneralSecurityException | IOException e) {
         // The message is the truststore setting, null when none is set.
         throw new ConfigurationException(e, 1028, store);
      }
   }
}
