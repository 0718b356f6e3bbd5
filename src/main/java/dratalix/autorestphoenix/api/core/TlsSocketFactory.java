/*
 * Creates TLS sockets for Apache HttpClient connections, with protocol and cipher-suite lists
 * fixed per instance at construction. Each list comes from the instance's Properties
 * ("cryptoprotocolversion", "enableciphersuites"), else from the https.protocols or
 * https.cipherSuites system property, else from JVM defaults captured once in the static
 * initializer. connectSocket connects a raw socket, then either handshakes and checks the host
 * name on an SSLSocket or hands a plain socket to SocketUpgrader. createLayeredSocket wraps a
 * connected socket, applies both lists, then handshakes and checks the host name.
 */
package dratalix.autorestphoenix.api.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.protocol.HttpContext;
import dratalix.autorestutil.ConfigurationException;
import dratalix.autorestutil.SocketUpgrader;

public class TlsSocketFactory implements LayeredConnectionSocketFactory
{
   private final Properties properties;
   protected final String[] enabledProtocols;
   protected final String[] enabledCipherSuites;

   /**
    * Every protocol supported by the default SSLContext; null when that context cannot be
    * obtained.
    */
   private static String[] defaultProtocols;
   /**
    * The supported protocols minus any whose name starts with "ssl" in any case, joined by commas.
    * Example: SSLv3, TLSv1.2, TLSv1.3 gives "TLSv1.2,TLSv1.3". It stays null when the default
    * context lookup failed.
    */
   protected static String defaultProtocolsCsv;

   private static final HostnameVerifier hostnameVerifier;
   private static final SSLSocketFactory sslSocketFactory;

   static 
   {
      hostnameVerifier = new DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault());
      sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();

      try
      {
         SSLContext ctx = SSLContext.getDefault();
         SSLParameters params = ctx.getSupportedSSLParameters();
         defaultProtocols = params.getProtocols();
         StringBuilder sb = new StringBuilder();
         for (String p : defaultProtocols) if (!p.toLowerCase().startsWith("ssl")) {sb.append(p);sb.append(",");}
         // Drops the trailing comma left by the loop.
         if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
         defaultProtocolsCsv = sb.toString();
      }
      catch (NoSuchAlgorithmException nsa)
      {
         defaultProtocols = null;
      }
   }

   public TlsSocketFactory(Properties p)
   {
      this.properties = p;
      this.enabledProtocols = this.resolveProtocols();
      this.enabledCipherSuites = this.resolveCipherSuites();
   }

   /**
    * Writes every supported protocol, including SSL-named ones, to https.protocols; nothing is set
    * when the list is empty.
    */
   public static void applyDefaultProtocols()
   {
      StringBuilder sb = new StringBuilder();
      for (String p : defaultProtocols) {if (sb.length() > 0) sb.append(','); sb.append(p);}
      if (sb.length() > 0) System.setProperty("https.protocols", sb.toString());
   }

   private final String[] resolveProtocols()
   {
      Set<String> protocols = new HashSet<>();
      String csv;

      csv = this.properties.getProperty("cryptoprotocolversion");

      // With the property blank, the system list is used when it yields entries. Only when it
      // yields none does the filtered default CSV apply. In the system case csv stays blank, so
      // the branches below add nothing.
      if (Strings.isBlank(csv))
      {
         String systemCsv = System.getProperty("https.protocols");
         if (!Strings.isBlank(systemCsv)) addCsvValues(protocols, systemCsv);
         if (protocols.isEmpty()) csv = TlsSocketFactory.defaultProtocolsCsv;
      }

      // "all" enables every supported protocol, including the SSL-named ones the default CSV
      // leaves out.
      if ("all".equalsIgnoreCase(csv))
      {
         if (TlsSocketFactory.defaultProtocols != null)
            for (String p : TlsSocketFactory.defaultProtocols) protocols.add(p);
      }
      else if (!Strings.isBlank(csv))
         addCsvValues(protocols, csv);

      // The order comes from the HashSet, not from the configured list.
      String[] array = protocols.toArray(new String[protocols.size()]);

      return array;
   }

   private final String[] resolveCipherSuites()
   {
      Set<String> cipherSuites = new HashSet<>();
      String csv = this.properties.getProperty("enableciphersuites");
      // Same fallback as for protocols. With nothing configured anywhere, "all" enables every
      // suite the default SSLSocketFactory supports.
      if (Strings.isBlank(csv)) 
      {
         addCsvValues(cipherSuites, System.getProperty("https.cipherSuites"));
         if (cipherSuites.isEmpty())
            csv = "all";
      }
      if ("all".equalsIgnoreCase(csv)) 
      {
         String[] cipherSuitesAll = TlsSocketFactory.sslSocketFactory.getSupportedCipherSuites();
         for (String s : cipherSuitesAll) cipherSuites.add(s);
      }
      else addCsvValues(cipherSuites, csv);

      // Null tells createLayeredSocket to leave the socket's own default suites in place.
      String[] array = cipherSuites.isEmpty() ? null : cipherSuites.toArray(new String[cipherSuites.size()]);

      return array;
   }

   private final static void addCsvValues(Set<String> set, String csv)
   {
      if (csv != null)
      {
         String[] array = Strings.split(csv, ',');
         // Entries are trimmed and duplicates collapse; "TLSv1.2, TLSv1.3" gives {TLSv1.2,
         // TLSv1.3}.
         for (String entry : array) set.add(entry.trim());
      }
   }

   @Override
   public Socket createSocket(HttpContext context) throws IOException 
   {
      // An unconnected plain socket; connectSocket adds TLS after connecting.
      return SocketFactory.getDefault().createSocket();
   }

   @Override
   public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException 
   {
      Socket sock = socket != null ? socket : createSocket(context);
      if (localAddress != null) sock.bind(localAddress);
      try 
      {
         // Applies the connect timeout as read timeout only when none is set, so handshake reads
         // cannot block forever; an existing timeout is kept.
         if (connectTimeout > 0 && sock.getSoTimeout() == 0) 
            sock.setSoTimeout(connectTimeout);
         sock.connect(remoteAddress, connectTimeout);
      }
      catch (IOException ex) 
      {
         // Closes the socket on a failed connect so it is not left open, then rethrows the
         // original exception.
         Strings.closeQuietly(sock);
         throw ex;
      }

      if (sock instanceof SSLSocket)
      {
         SSLSocket ssl = (SSLSocket)sock;
         ssl.startHandshake();
         this.verifyHostname(ssl, host.getHostName());
      }
      else
      {
         // plain socket: upgrade it to TLS
         try 
         {
            // Passes the enabled protocols and properties but not the cipher-suite list.
            // ConfigurationException is wrapped because the interface allows only IOException.
            sock = SocketUpgrader.upgrade(host.getHostName(), host.getPort(), sock, true, this.enabledProtocols, this.properties);
         }
         catch (ConfigurationException e) 
         {
            throw new IOException(e);
         }
      }

      return sock;
   }

   /** {@inheritDoc} */
   @Override
   public Socket createLayeredSocket(Socket s, final String host, final int port, final HttpContext ctx) throws IOException 
   {
      // With autoClose true, closing the TLS socket also closes s.
      SSLSocket sock = (SSLSocket)TlsSocketFactory.sslSocketFactory.createSocket(s, host, port, true);
      sock.setEnabledProtocols(this.enabledProtocols);
      if (this.enabledCipherSuites != null) 
         sock.setEnabledCipherSuites(this.enabledCipherSuites);
      // The handshake must finish before verifyHostname so the session holds the peer
      // certificates.
      sock.startHandshake();
      verifyHostname(sock, host);
      return sock;
   }

   /**
    * On any IOException, including a host-name mismatch, the socket is closed and the exception
    * rethrown.
    */
   private final void verifyHostname(final SSLSocket sock, final String hostname) throws IOException 
   {
      SSLSession session = null;
      try 
      {
         session = sock.getSession();
         if (session == null) 
         {
            // try to obtain session explicitly
            final InputStream in = sock.getInputStream();
            // Reading availability and, failing that, an explicit handshake are used to force a
            // session into existence.
            in.available();
            session = sock.getSession();

            // If still not, try to start handshake and check if it helps
            if (session == null) 
            {
               sock.startHandshake();
               session = sock.getSession();
            }
         }
         if (session == null) 
         {
            // the socket is closed in the catch block below
            throw new SSLHandshakeException("SSL session not available");
         }
         // Verify that the certificate matches the host name
         if (!hostnameVerifier.verify(hostname, session)) 
         {
            // The message names the subject of the first peer certificate.
            final X509Certificate crt = (X509Certificate) session.getPeerCertificates()[0];
            final X500Principal subjectPrincipal = crt.getSubjectX500Principal();
            throw new SSLPeerUnverifiedException("Host name '" + hostname + "' does not match " + "the certificate subject provided by the peer (" + subjectPrincipal.toString() + ")");
         }
      } 
      catch (IOException ioe) 
      {
         try { sock.close(); }
         catch (final Exception ignore) { }
         throw ioe;
      }
   }
}
