/*
 * Contract for an authentication strategy with a credential lifecycle: prepare or refresh builds
 * the credential from a PropertySource, needsAuthentication reports whether none is held,
 * addAuthHeader puts it on an outgoing request, and clear discards it. BasicAuthMethod and
 * TokenAuthMethod withhold the header on LOGIN operations.
 */
package dratalix.autorestphoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.core.OperationKind;

public interface AuthMethod {
    /**
     * Shared empty result for getOptionKeys, as returned by NoAuthMethod.
     */
    public static final String[] EMPTY_KEYS = {};
    public static final String[] CREDENTIAL_KEYS = {"user", "password"};

    public AuthType getType();

    public String getName();

    public boolean isSessionBound();

    public boolean hasPasswordField();

    public void prepare(PropertySource source) throws PhoenixException;

    public void refresh(PropertySource source) throws PhoenixException;

    public void clear(PropertySource source) throws PhoenixException;

    public boolean needsAuthentication();

    public void addAuthHeader(PropertySource source, HttpRequestBase request, OperationKind operation)
            throws PhoenixException;

    public void handleResponse(HttpResponse response, OperationKind operation) throws PhoenixException;

    public String[] getOptionKeys();
}
