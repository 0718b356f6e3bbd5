/*
 * Redirect receiver contract: set a port, build a flow's redirect URI, and waitForResult returns
 * the captured credentials or null.
 */
package dratalix.autorestphoenix.api.auth;

import java.io.IOException;

public abstract interface RedirectListener {
  public abstract Credentials2 waitForResult() throws IOException;

  public abstract void setPort(int port);

  public abstract String buildRedirectUri(OAuth2CodeFlow flow);
}
