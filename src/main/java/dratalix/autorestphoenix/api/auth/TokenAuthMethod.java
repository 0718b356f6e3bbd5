/*
 * Sends the securitytoken connection property unchanged as a header value on each non-login
 * request. prepare and refresh copy the token into a String, clear drops it, and
 * needsAuthentication stays true until prepare runs. The header name is worked out anew for every
 * request.
 */
package dratalix.autorestphoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ZephyrMetadata;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.Context;

public class TokenAuthMethod implements AuthMethod {
    private final String schemeName;
    private final String headerName;
    private final String[] optionKeys;
    /**
     * Null until prepare runs and again after clear; it is protected, so subclasses can set it.
     */
    protected String token;

    public TokenAuthMethod(String schemeName, String headerName, String[] options) {
        this.schemeName = schemeName;
        this.headerName = headerName;
        this.optionKeys = options;
    }

    @Override
    public AuthType getType() {
        return AuthType.Header;
    }

    @Override
    public String getName() {
        return schemeName;
    }

    @Override
    public String[] getOptionKeys() {
        return optionKeys;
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
    public void prepare(PropertySource context) {
        // No prefix or encoding is added, unlike in BasicAuthMethod.
        this.token =  new String(context.getProperties().getChars("securitytoken"));
    }

    @Override
    public void refresh(PropertySource context) {
        prepare(context);
    }

    @Override
    public void clear(PropertySource context) {
        this.token =  null;
    }

    @Override
    public boolean needsAuthentication() {
        return (this.token == null);
    }

    @Override
    public void addAuthHeader(PropertySource context, HttpRequestBase request, OperationKind operation) {
        String headerName = this.headerName;
        // The name comes from the constructor, else from the authheader option of the session's
        // local Zephyr metadata, else from the authheader connection property, else it is
        // Authorization.
        if (headerName == null) {
            ZephyrMetadata zephyrMetadata = null;
            // The cast to AbstractSession happens only when the constructor was given no header
            // name.
            Context ctx =((AbstractSession) context).getMetadataLocal();
            if (ctx != null)
                zephyrMetadata =(ZephyrMetadata)(ctx.getSource());
            if (zephyrMetadata != null)
                headerName = (String)zephyrMetadata.getOption("authheader");
        }
        
        if (headerName == null) headerName = context.getProperties().getString("authheader");
        // An empty name from the constructor or the metadata is replaced only by Authorization,
        // never by the property.
        if (Strings.isEmpty(headerName)) headerName = "Authorization";

        if (operation != OperationKind.LOGIN && this.token != null) {
            request.setHeader(headerName, this.token);
        }
    }

    @Override
    public void handleResponse(HttpResponse response, OperationKind operation) {

    }
}
