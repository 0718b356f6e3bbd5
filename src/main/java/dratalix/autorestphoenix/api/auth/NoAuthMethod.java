/*
 * Null-object authentication strategy named none. It never asks for authentication, holds no
 * credential, exposes no option keys and leaves requests and responses untouched, so code that
 * drives an AuthMethod can make the same calls on an unauthenticated connection.
 */
package dratalix.autorestphoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import dratalix.autorestphoenix.api.core.OperationKind;

public class NoAuthMethod implements AuthMethod {

    @Override
    public String getName() {
        return "none";
    }

    public AuthType getType() {
        return AuthType.None;
    }

    @Override
    public String[] getOptionKeys() {
        return EMPTY_KEYS;
    }

    /**
     * Not session bound, unlike BasicAuthMethod.
     */
    public boolean isSessionBound() {
        return false;
    }

    @Override
    public boolean hasPasswordField() {
        return false;
    }

    @Override
    public void prepare(PropertySource source) {
    }

    @Override
    public void refresh(PropertySource source) {
    }

    @Override
    public void clear(PropertySource source) {
    }

    public boolean needsAuthentication() {
        return false;
    }

    public void addAuthHeader(PropertySource source, HttpRequestBase request, OperationKind operation) {
    }

    public void handleResponse(HttpResponse response, OperationKind operation) {
    }
}
