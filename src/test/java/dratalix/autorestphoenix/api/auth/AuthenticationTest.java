package dratalix.autorestphoenix.api.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import dratalix.StandIn;

/**
 * The authentication methods of the authenticationmethod property against the routes of the
 * stand-in (stubs/RestStub.java) that check them: the rows with the right credentials, error 9905
 * with wrong ones.
 */
class AuthenticationTest
{
   private static final List<String> ALL = List.of("1", "2", "3", "4", "5");

   @TempDir
   Path maps;

   private int opened;

   /** The ids of the table, read through a connection with the options (and user and password). */
   private List<String> ids(String options, String password, String table) throws SQLException
   {
      Properties info = new Properties();
      if (password != null)
      {
         info.setProperty("user", "demo");
         info.setProperty("password", password);
      }
      try (Connection c = DriverManager.getConnection("jdbc:dratalix:autorest:" + options + ";schemamap="
            + maps.resolve("map" + ++opened + ".config"), info); Statement s = c.createStatement())
      {
         return StandIn.column(s.executeQuery("SELECT id FROM " + table + " ORDER BY id"), 1);
      }
   }

   @ParameterizedTest
   @CsvSource(delimiter = '|', value = {
         "basic  | authenticationmethod=Basic                                            | secret  | wrong",
         "header | authenticationmethod=HttpHeader;authheader=X-Api-Key;securitytoken={} | tok-123 | tok-000",
         "param  | authenticationmethod=UrlParameter;authparam=api_key;securitytoken={}   | tok-123 | tok-000" })
   void fixedCredentialsOpenTheirRoute(String route, String options, String right, String wrong) throws Exception
   {
      String sample = "sample=" + StandIn.BASE + "/" + route + "/people;" + options;
      assertEquals(ALL, ids(sample.replace("{}", right), right, route + "_people"));
      assertEquals(9905, assertThrows(SQLException.class,
            () -> ids(sample.replace("{}", wrong), wrong, route + "_people")).getErrorCode());
   }

   @Test
   void oauth2ClientCredentialsTakeATokenAndRenewAStaleOne() throws Exception
   {
      String oauth = "authenticationmethod=OAuth2;clientid=client-1;tokenuri=" + StandIn.BASE
            + "/oauth/token;clientsecret=";
      assertEquals(ALL, ids("sample=" + StandIn.BASE + "/oauth/people;" + oauth + "s3cret", null, "oauth_people"));
      assertEquals(9905, assertThrows(SQLException.class,
            () -> ids("sample=" + StandIn.BASE + "/oauth/people;" + oauth + "wrong", null, "oauth_people")).getErrorCode());
      // The stand-in refuses the stored token; the config's 401 rule has the driver fetch a new one.
      Path rest = Files.writeString(maps.resolve("oauth.rest"), "{\"#http\": [{\"#code\": 200, \"#action\": \"OK\"},"
            + " {\"#code\": 401, \"#action\": \"REAUTHENTICATE\"}], \"#schema\": {\"people\": {\"#path\": \"GET "
            + StandIn.BASE + "/oauth/people\", \"id\": \"Integer,#key\"}}}");
      assertEquals(ALL, ids("config=" + rest + ";accesstoken=stale;" + oauth + "s3cret", null, "people"));
   }

   @Test
   void oauth2KeepsTheRefreshTokenEachRefreshReturns() throws Exception
   {
      // A refresh token of the stand-in, which takes each one once and answers with a new one.
      String reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(StandIn.BASE + "/oauth/token"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=client-1&client_secret=s3cret"))
            .build(), HttpResponse.BodyHandlers.ofString()).body();
      String refresh = new ObjectMapper().readTree(reply).get("refresh_token").asText();
      // locked lies behind Basic: its 401 has the driver refresh, and the retry is refused by locked again.
      Path rest = Files.writeString(maps.resolve("rotate.rest"), "{\"#http\": [{\"#code\": 200, \"#action\": \"OK\"},"
            + " {\"#code\": 401, \"#action\": \"REAUTHENTICATE\"}], \"#schema\": {\"people\": {\"#path\": \"GET "
            + StandIn.BASE + "/oauth/people\", \"id\": \"Integer,#key\"}, \"locked\": {\"#path\": \"GET " + StandIn.BASE
            + "/basic/people\", \"id\": \"Integer,#key\"}}}");
      try (Connection c = DriverManager.getConnection("jdbc:dratalix:autorest:config=" + rest
            + ";authenticationmethod=OAuth2;clientid=client-1;clientsecret=s3cret;tokenuri=" + StandIn.BASE
            + "/oauth/token;refreshtoken=" + refresh + ";schemamap=" + maps.resolve("rotate.config"));
            Statement s = c.createStatement())
      {
         // Opening spends the given refresh token; each read of locked spends the one the last refresh
         // returned (a spent one would have the token endpoint refuse the refresh instead).
         for (int i = 0; i < 2; i++)
         {
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT id FROM locked"));
            assertEquals(9905, e.getErrorCode());
            assertTrue(e.getMessage().contains("[uri=" + StandIn.BASE + "/basic/people]"), e.getMessage());
         }
         assertEquals(ALL, StandIn.column(s.executeQuery("SELECT id FROM people ORDER BY id"), 1));
      }
   }
}
