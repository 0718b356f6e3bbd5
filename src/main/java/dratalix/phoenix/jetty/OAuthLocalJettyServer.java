package dratalix.phoenix.jetty;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.auth.Credentials2;
import dratalix.autorestphoenix.api.auth.OAuth2CodeFlow;
import dratalix.autorestphoenix.api.auth.RedirectListener;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.Strings;

/**
 * The local endpoint of the browser sign-in ("oauthcode=BROWSER"): listens on 127.0.0.1 (the
 * port of the redirect URI, or a free one), opens the service's consent page in the browser (or
 * logs its address when there is no desktop), takes the redirect, lets the session's
 * authentication method parse it and trade the code for tokens, and hands the tokens back.
 * Loaded by name (AuthHelper.createOAuthServer); built on the JDK's HTTP server.
 */
public class OAuthLocalJettyServer implements RedirectListener
{
   private final AbstractSession session;
   private int port = 0;
   private HttpServer server;
   private String redirectUri;
   private final CompletableFuture<Credentials2> result = new CompletableFuture<Credentials2>();

   public OAuthLocalJettyServer(AbstractSession session)
   {
      this.session = session;
   }

   @Override
   public void setPort(int port)
   {
      this.port = port;
   }

   /** Starts the endpoint if needed and gives its address. */
   @Override
   public String buildRedirectUri(OAuth2CodeFlow flow)
   {
      try {
         start();
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      return redirectUri;
   }

   /**
    * Waits, at most wstimeout seconds (0: without limit), for the redirect; null when the sign-in
    * gave no tokens.
    */
   @Override
   public Credentials2 waitForResult() throws IOException
   {
      start();
      try {
         OAuth2CodeFlow flow = (OAuth2CodeFlow) session.getAuthenticator();
         URI consent = flow.buildAuthUri(session, redirectUri);
         if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            Desktop.getDesktop().browse(consent);
         else
            AsyncLogBuilder.commonLogger.info("Open this address in a browser to sign in: " + consent);
         Integer seconds = session.getProperties().getInteger("wstimeout");
         return seconds == null || seconds.intValue() <= 0 ? result.get() : result.get(seconds.intValue(), TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IOException(e);
      } catch (ExecutionException e) {
         throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
      } catch (TimeoutException e) {
         throw new IOException("No sign-in redirect arrived at " + redirectUri, e);
      } finally {
         server.stop(1);
      }
   }

   private synchronized void start() throws IOException
   {
      if (server != null) return;
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", this::handle);
      server.start();
      redirectUri = "http://localhost:" + server.getAddress().getPort() + "/";
   }

   private void handle(HttpExchange exchange) throws IOException
   {
      String page;
      try {
         OAuth2CodeFlow flow = (OAuth2CodeFlow) session.getAuthenticator();
         Credentials2 data = new Credentials2();
         boolean captured = flow.parseRedirect(exchange.getRequestURI(),
               new InputStreamReader(exchange.getRequestBody(), Strings.CHARSET), data);
         if (!captured) {
            page = "This address is waiting for a sign-in redirect.";
            send(exchange, 400, page);
            return;
         }
         result.complete(data.userName != null ? null : flow.exchangeAuthCode(session, data, redirectUri));
         page = data.userName != null ? "Sign-in failed: " + data.userName : "Signed in. You may close this window.";
      } catch (RuntimeException e) {
         result.completeExceptionally(e);
         page = "Sign-in failed: " + e.getMessage();
      }
      send(exchange, 200, page);
   }

   private static void send(HttpExchange exchange, int status, String text) throws IOException
   {
      byte[] body = ("<html><body>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>").getBytes(Strings.CHARSET);
      exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }
}
