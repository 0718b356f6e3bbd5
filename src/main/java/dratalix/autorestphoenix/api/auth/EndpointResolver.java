/*
 * Resolves endpoint strings into absolute URLs using the connection settings, and checks option
 * key lists for a named key. resolveEndpoint keeps any auth scheme prefix that SchemedUrl splits
 * off and returns http or https URLs untouched. Relative endpoints are joined with the protocol,
 * server, port and base path taken from the properties.
 */
package dratalix.autorestphoenix.api.auth;

import org.apache.http.client.utils.URIBuilder;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.zephyr.ZephyrDriver;

class EndpointResolver {
    private EndpointResolver() {
    }

    static SchemedUrl resolveEndpoint(ConnectionProperties input, String endpoint) {
        if (endpoint == null)
            return null;
        SchemedUrl result = new SchemedUrl(endpoint);
        String nakedEndpoint = result.value;
        if (nakedEndpoint.startsWith("http:") || nakedEndpoint.startsWith("https:")) {
            return result;
        }
        if (nakedEndpoint.startsWith("{host}")) {
            // An endpoint such as {host}/items becomes /items before it is joined to the server.
            nakedEndpoint = nakedEndpoint.substring(6); // get rid of '{host}'
        }
        String protocol = input.getString("encryptionmethod");
        Integer port = input.getInteger("portNumber");
        String server = null;
        JdbcDialect driver = MetaDatabase.lookupDriver(input.getDriver().getUrl());
        // A ZephyrDriver base path takes precedence over the serverName property.
        if (driver instanceof ZephyrDriver) {
            server = ((ZephyrDriver) driver).getBasePath();
        }
        if (server == null)
            server = input.getString("serverName");
        String basePath = input.getString("serverpath");
        URIBuilder b = AbstractSession.createUriBuilder(protocol, server, port, basePath, nakedEndpoint, null);
        return new SchemedUrl(result.authType, b.toString());
    }

    static boolean containsOption(String[] options, String key) {
        for (int i = 0; i < options.length; i++) {
            // Empty entries and entries starting with a quote are skipped and never match.
            if (Strings.isEmpty(options[i]) || options[i].charAt(0) == '\'')
                continue;

            // An entry may list alternatives separated by |: options {"user", "pass|password"}
            // with key password returns true.
            String[] optionParts = Strings.split(options[i], '|');
            for (String part : optionParts) {
                if (part.equals(key))
                    return true;
            }
        }

        return false;
    }
}
