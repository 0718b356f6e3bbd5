/*
 * Builds a fixed Basic-style authorization header in prepare and attaches it to each non-login
 * request until clear removes it. The credential is either the securitytoken property as given or
 * the Base64 encoding of the session values named by the key list, which defaults to user, a
 * quoted colon and password.
 */
package dratalix.autorestphoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.type.Base64Encoder;

public class BasicAuthMethod implements AuthMethod {
    private final String schemeName;
    private final String headerPrefix;
    private final String headerName;
    private final String[] keys;
    private final String[] optionKeys;
    private String authHeader;
    /**
     * Filled on the first hasPasswordField call; keys never change, so the cached answer stays
     * correct.
     */
    private Boolean passwordFieldCache = null;

    public BasicAuthMethod(String schemeName, String headerPrefix, String headerName, String[] keys,
                           String[] optionKeys) {
        this.schemeName = schemeName;
        this.headerPrefix = headerPrefix;
        this.headerName = headerName;
        this.keys = keys;
        this.optionKeys = optionKeys;
    }

    public AuthType getType() {
        return AuthType.Basic;
    }

    @Override
    public String getName() {
        return schemeName;
    }

    @Override
    public String[] getOptionKeys() {
        return optionKeys;
    }

    public boolean isSessionBound() {
        return true;
    }

    @Override
    public boolean hasPasswordField() {
        if (passwordFieldCache == null) {
            // containsOption skips quoted entries, so the default "':'" entry never matches, while
            // the default password entry makes this true when keys is null.
            passwordFieldCache = EndpointResolver.containsOption(getKeys(), "password");
        }
        return passwordFieldCache.booleanValue();
    }

    public void prepare(PropertySource context) {
        // The context must be an AbstractSession, or the cast throws ClassCastException.
        char[] token = ((AbstractSession) context).getProperties().getChars("securitytoken");
        // A non-empty security token is used as given and is not Base64-encoded.
        if (Strings.isEmpty(token))
            token = Base64Encoder.encode(((AbstractSession) context).resolveValues(getKeys()));
        StringBuilder sb = new StringBuilder();
        // A null prefix gives "Basic " with its trailing space; a supplied prefix is used exactly,
        // so it must include its own separator.
        sb.append((headerPrefix == null) ? "Basic " : headerPrefix).append(token);
        authHeader = sb.toString();
    }

    @Override
    public void refresh(PropertySource context) {
        prepare(context);
    }

    @Override
    public void clear(PropertySource context) {
        authHeader = null;
    }


    public boolean needsAuthentication() {
        return (this.authHeader == null);
    }

    public void addAuthHeader(PropertySource context, HttpRequestBase request, OperationKind operation) {
        // The header name comes from the constructor, else from the authheader property, else it
        // is Authorization when that is empty.
        String headerName_ = headerName != null ? headerName : ((AbstractSession) context).getProperties().getString("authheader");
        if (Strings.isEmpty(headerName_))
            headerName_ = "Authorization";
        // Nothing is sent on LOGIN, nor before prepare or after clear, while authHeader is null.
        if (operation != OperationKind.LOGIN && this.authHeader != null)
            request.setHeader(headerName_, this.authHeader);
    }

    public void handleResponse(HttpResponse response, OperationKind operation) {
    }

    public String[] getKeys() {
        return (this.keys == null) ? DEFAULT_KEYS : this.keys;
    }

    private static final String[] DEFAULT_KEYS = new String[]{"user", "':'", "password"};
}
