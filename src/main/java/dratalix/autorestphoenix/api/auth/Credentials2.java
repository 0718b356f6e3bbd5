/*
 * Mutable holder for a user's credential parts and security context, with secret values kept as
 * char arrays and every public field null until a caller sets it.
 */
package dratalix.autorestphoenix.api.auth;

import dratalix.autorestphoenix.api.core.ApiResponse;

public class Credentials2 {

    public String userName = null;
    public String domain = null;
    public char[] password = null;
    public char[] token = null;
    public char[] clientSecret = null;
    public char[] keyPassword = null;
    public char[] trustPassword = null;
    public char[] privateKey = null;
    public ApiResponse securityContext = null;

    public Credentials2() {
    }
}
