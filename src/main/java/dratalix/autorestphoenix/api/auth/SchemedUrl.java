/*
 * Pairs a URL string with the auth type named at its front, if there is one.
 */
package dratalix.autorestphoenix.api.auth;

import dratalix.autorestphoenix.api.core.AuthType;

public class SchemedUrl {
    public final AuthType authType;
    public final String value;

    public SchemedUrl(String rawValue) {
        this.authType = AuthType.fromName(rawValue);
        if (this.authType == null) {
            this.value = rawValue;
        } else {
            // When AuthType.fromName recognizes a leading type name, that name and the single
            // separator character after it are cut off.
            this.value = rawValue.substring(this.authType.name().length() + 1);
        }
    }

    public SchemedUrl(AuthType authType, String value) {
        this.authType = authType;
        this.value = value;
    }
}
