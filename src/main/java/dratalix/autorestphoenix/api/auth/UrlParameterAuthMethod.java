package dratalix.autorestphoenix.api.auth;

import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.ZephyrMetadata;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.Context;

/**
 * A token method that sends its token as a query parameter of every non-login request, not as a
 * header: the value resolved for the keys (default securitytoken), under the parameter named by
 * the constructor, else the metadata's authparam option, else the authparam property.
 */
public class UrlParameterAuthMethod extends TokenAuthMethod {
    private final String paramName;
    private final String[] keys;

    public UrlParameterAuthMethod(String schemeName, String paramName, String[] keys, String[] optionKeys) {
        super(schemeName, null, optionKeys);
        this.paramName = paramName;
        this.keys = keys == null ? new String[] {"securitytoken"} : keys;
    }

    @Override
    public AuthType getType() {
        return AuthType.Parameter;
    }

    @Override
    public void prepare(PropertySource context) {
        this.token = ((AbstractSession) context).resolveValues(keys);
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
}
