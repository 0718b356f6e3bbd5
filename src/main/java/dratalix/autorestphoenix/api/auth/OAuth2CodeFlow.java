package dratalix.autorestphoenix.api.auth;

import java.io.Reader;
import java.net.URI;

/**
 * Authorization-code flow: builds the consent URI and parses the redirect.
 */
public abstract interface OAuth2CodeFlow extends AuthMethod {
  /**
   * True when an error or code was captured into data.
   */
  public abstract boolean parseRedirect(URI uri, Reader body, Credentials2 data);

  public abstract URI buildAuthUri(PropertySource cfg, String redirectUri);

  /**
   * Trades the code (or verifier) that parseRedirect captured in data for tokens, which are
   * stored back into data.
   */
  public abstract Credentials2 exchangeAuthCode(PropertySource cfg, Credentials2 data, String redirectUri);
}
