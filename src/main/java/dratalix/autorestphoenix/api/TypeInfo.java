package dratalix.autorestphoenix.api;

/**
 * What an active session reports back about a request it ran; null when it has nothing to
 * report.
 */
public interface TypeInfo {
}
