/*
 * Immutable name and value with an optional flag; the two-argument constructor leaves the flag
 * null, so callers can tell an unset flag from false.
 */
package dratalix.autorestphoenix.api.auth;

public class AuthParameter {
    private final String name;
    private final String value;
    private final Boolean flag;
    
    public AuthParameter(String name, String value) {
        this.name = name;
        this.value = value;
        this.flag = null;
    }

    public AuthParameter(String name, String value, boolean flag) {
        this.name = name;
        this.value = value;
        this.flag = flag;
    }

    final String getName() {
        return name;
    }
    
    final String getValue() {
        return value;
    }
    
    final Boolean getFlag() {
        return flag;
    }
}
