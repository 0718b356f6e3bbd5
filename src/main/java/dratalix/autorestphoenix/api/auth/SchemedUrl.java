package dratalix.autorestphoenix.api.auth;

import dratalix.autorestphoenix.api.core.SchemeType;

public class SchemedUrl {
    public final SchemeType authType;
    public final String value;

    public SchemedUrl(String rawValue) {
        this.authType = SchemeType.fromName(rawValue);
        if (this.authType == null) {
            this.value = rawValue;
        } else {
            // Strips the recognised scheme name plus the one separator character after it.
            this.value = rawValue.substring(this.authType.name().length() + 1);
        }
    }

    public SchemedUrl(SchemeType authType, String value) {
        this.authType = authType;
        this.value = value;
    }
}
