/*
 * Gives auth methods the connection properties they read their settings from.
 */
package dratalix.autorestphoenix.api.auth;

import dratalix.autorestphoenix.api.props.ConnectionProperties;

public interface PropertySource {
    ConnectionProperties getProperties();
}
