/*
 * Tests ProxyTunnel against a throwaway proxy on a loopback ServerSocket. In connect(), a
 * background task reads the CONNECT request up to its blank line and sends a scripted reply.
 * Meanwhile the test thread opens a socket to the tunnel's proxy address and calls
 * sendConnectRequest. The tests check the recorded request text, or the ConfigurationException
 * raised for the reply. The last test sets http.proxyHost and http.nonProxyHosts itself and clears
 * them afterwards.
 */
package dratalix.autorestutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ProxyTunnelTest
{
   /** Properties that also carry proxy credentials, as a connection's do. */
   static class ProxyProperties extends Properties implements ProxyCredentials
   {
      /**
       * These are the only proxy credentials the tests supply, with no password.
       */
      public char[] getUser() { return "ann".toCharArray(); }
      public char[] getPassword() { return null; }
   }

   /** Runs one CONNECT through a local proxy that answers {@code reply}; returns the request it saw. */
   private static String connect(String reply) throws Exception
   {
      // Port 0 lets the system choose a free port. The backlog of one suits the single connection
      // each run makes.
      try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         Properties props = new ProxyProperties();
         props.setProperty("proxyHost", "127.0.0.1");
         props.setProperty("proxyPort", String.valueOf(proxy.getLocalPort()));
         // api.example and 443 become the target named in the CONNECT line.
         ProxyTunnel tunnel = ProxyTunnel.create("api.example", 443, props);
         // The proxy port comes from the proxyPort property.
         assertEquals(proxy.getLocalPort(), tunnel.getProxyPort());
         CompletableFuture<String> seen = CompletableFuture.supplyAsync(() -> {
            try (Socket s = proxy.accept())
            {
               InputStream in = s.getInputStream();
               ByteArrayOutputStream request = new ByteArrayOutputStream();
               // Reading one byte at a time stops exactly at the blank line that ends the headers,
               // so nothing past the request is consumed.
               while (!request.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n"))
                  request.write(in.read());
               s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
               s.getOutputStream().flush();
               // The pause keeps the socket open briefly so the client can read the reply before
               // try-with-resources closes it.
               Thread.sleep(100);
               return request.toString(StandardCharsets.UTF_8);
            }
            catch (Exception e)
            {
               throw new RuntimeException(e);
            }
         });
         try (Socket socket = new Socket(tunnel.getProxyHost(), tunnel.getProxyPort()))
         {
            // A refused reply makes this throw, so the exception leaves connect() before
            // seen.get(); closing the ServerSocket then ends the accept task.
            tunnel.sendConnectRequest(socket);
         }
         // get waits for the proxy side and returns the exact request it read.
         return seen.get();
      }
   }

   @Test
   void sendsConnectWithBasicAuthAndAcceptsStatus200() throws Exception
   {
      String request = connect("HTTP/1.1 200 Connection established\r\n\r\n");
      // The request is compared exactly: the header spelling Proxy-authorization, a Host without
      // the port, and the closing blank line.
      assertEquals("CONNECT api.example:443 HTTP/1.1\r\nHost: api.example\r\n"
            + "Proxy-authorization: Basic YW5uOg==\r\n\r\n", request);
   }

   @Test
   void refusedTunnelRaises1076WithTheStatusLine()
   {
      ConfigurationException e = assertThrows(ConfigurationException.class,
            () -> connect("HTTP/1.1 407 Proxy Authentication Required\r\nX: y\r\n\r\n"));
      assertEquals(1076, e.getErrorCode());
      // Only the status line becomes the message; the header after it is dropped.
      assertEquals("HTTP/1.1 407 Proxy Authentication Required", e.getMessage());
      // A status line with no code gives the message NO STATUS.
      assertEquals("NO STATUS", assertThrows(ConfigurationException.class,
            () -> connect("HTTP/1.1\r\n\r\n")).getMessage());
   }

   @Test
   void nonProxyHostsBypassTheSystemProxy()
   {
      System.setProperty("http.proxyHost", "proxy.local");
      try
      {
         // The list is split on |, and * matches every host, so create returns null and no tunnel
         // is used.
         System.setProperty("http.nonProxyHosts", "*.internal|*");
         assertNull(ProxyTunnel.create("anything", 80, new Properties()));
         System.setProperty("http.nonProxyHosts", "*.internal");
         // *.internal covers db.internal, but api.example falls through to proxy.local even with
         // empty Properties.
         assertNull(ProxyTunnel.create("db.internal", 80, new Properties()));
         assertEquals("proxy.local", ProxyTunnel.create("api.example", 80, new Properties()).getProxyHost());
      }
      finally
      {
         // Clearing both keeps these system-wide settings from reaching other tests in the same
         // JVM.
         System.clearProperty("http.proxyHost");
         System.clearProperty("http.nonProxyHosts");
      }
   }
}
