/*
 * Gets an OAuth2 bearer token through the client-credentials grant and attaches it to later
 * requests. prepare posts the client id and secret as HTTP Basic credentials to the token endpoint
 * through the session and keeps the access_token from the JSON reply. addAuthHeader then sends
 * that token as a Bearer header on non-login operations. refresh repeats prepare, and clear drops
 * the token so needsAuthentication reports true again.
 */
package dratalix.autorestphoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.ResponseFormat;
import dratalix.autorestphoenix.api.core.Strings;

public class ClientCredentialsAuthenticator implements AuthMethod {
  private final String name;
  private final String tokenUri;
  /**
   * Null until a token reply contains access_token; null is also what makes needsAuthentication
   * return true.
   */
  private char[] accessToken;

  public ClientCredentialsAuthenticator(String name, String tokenUri) {
    this.name = name;
    this.tokenUri = tokenUri;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public AuthType getType() {
    return AuthType.OAuth2;
  }

  @Override
  public String[] getOptionKeys() {
    return AuthMethod.EMPTY_KEYS;
  }

  @Override
  public boolean isSessionBound() {
    return false;
  }

  @Override
  public boolean hasPasswordField() {
    return false;
  }

  @Override
  public void prepare(PropertySource cfg) {
    // Cleared first, so a failed or token-less reply leaves the authenticator unauthenticated
    // instead of keeping the previous token.
    this.accessToken = null;

    final String clientId = OAuth2Authenticator.getPropertyOrFail(cfg, "clientid", null);
    final String clientSecret = OAuth2Authenticator.getPropertyOrFail(cfg, "clientsecret", null);

    final HttpPost post = new HttpPost(this.tokenUri);
    post.setHeader("Authorization", "Basic " + Strings.encodeBase64(clientId + ':' + clientSecret));

    byte[] body = "grant_type=client_credentials".getBytes(Strings.CHARSET);
    post.setEntity(new ByteArrayEntity(body, Strings.FORM_CONTENT_TYPE));

    // The cast requires the property source to be a session. The LOGIN kind stops addAuthHeader
    // from putting the old token on this token request.
    final ApiResponse response = ((AbstractSession) cfg).execute(post, OperationKind.LOGIN, null, ResponseFormat.JSON,
        "authenticate");

    if ((response.getBody() != null) && (response.getBody().has("access_token"))) {
      this.accessToken = response.getBody().get("access_token").asText().toCharArray();
    }
  }

  @Override
  public void refresh(PropertySource cfg) {
    prepare(cfg);
  }

  @Override
  public void clear(PropertySource cfg) {
    this.accessToken = null;
  }

  @Override
  public boolean needsAuthentication() {
    return this.accessToken == null;
  }

  @Override
  public void addAuthHeader(PropertySource cfg, HttpRequestBase conn, OperationKind operation) {
    // Login requests go out without the Bearer header, and nothing is added while no token is
    // held.
    if ((operation != OperationKind.LOGIN) && (this.accessToken != null)) {
      conn.setHeader("Authorization", "Bearer " + new String(this.accessToken));
    }
  }

  @Override
  public void handleResponse(HttpResponse conn, OperationKind operation) {
  }
}
