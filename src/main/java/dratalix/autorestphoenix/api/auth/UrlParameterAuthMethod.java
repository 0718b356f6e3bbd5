package dratalix.autorestphoenix.api.auth;

import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.ZephyrMetadata;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.Context;

/**
 * Sends a token as a query parameter of every non-login request: the value resolved for the keys
 * (default securitytoken), under the parameter named by the constructor, else the metadata's
 * authparam option, else the authparam property.
 */
public class UrlParameterAuthMethod implements AuthMethod {
    private final String schemeName;
    private final String paramName;
    private final String[] keys;
    private final String[] optionKeys;
    private String token;

    public UrlParameterAuthMethod(String schemeName, String paramName, String[] keys, String[] optionKeys) {
        this.schemeName = schemeName;
        this.paramName = paramName;
        this.keys = keys == null ? new String[] {"securitytoken"} : keys;
        this.optionKeys = optionKeys;
    }

    @Override
    public AuthType getType() {
        return AuthType.Parameter;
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
        this.token = ((AbstractSession) context).resolveValues(keys);
    }

    @Override
    public void refresh(PropertySource context) {
        prepare(context);
    }

    @Override
    public void clear(PropertySource context) {
        this.token = null;
    }

    @Override
    public boolean needsAuthentication() {
        return (this.token == null);
    }

    @Override
    public void addAuthHeader(PropertySource context, HttpRequestBase request, OperationKind operation) {
        String name = this.paramName;
        if (name == null) {
            Context ctx = ((AbstractSession) context).getMetadataLocal();
            ZephyrMetadata md = ctx == null ? null : (ZephyrMetadata) ctx.getSource();
            if (md != null)
                name = (String) md.getOption("authparam");
        }
        if (name == null) name = context.getProperties().getString("authparam");
        if (operation == OperationKind.LOGIN || this.token == null || Strings.isEmpty(name))
            return;
        try {
            request.setURI(new URIBuilder(request.getURI()).setParameter(name, this.token).build());
        } catch (URISyntaxException e) {
            throw PhoenixErrors.uriSyntaxError(e);
        }
    }

    @Override
    public void handleResponse(HttpResponse response, OperationKind operation) {
    }
}
