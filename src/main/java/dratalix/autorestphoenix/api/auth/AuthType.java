package dratalix.autorestphoenix.api.auth;

/**
 * The kind of an authentication method (its name, such as "HttpHeader", is the method's own).
 */
public enum AuthType {
    None,
    Parameter,
    Header,
    Basic,
    OAuth1,
    OAuth2
}
