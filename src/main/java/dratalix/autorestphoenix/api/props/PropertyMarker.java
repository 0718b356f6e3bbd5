/*
 * Declares an empty interface that serves only to tag implementing types.
 */
package dratalix.autorestphoenix.api.props;

public abstract interface PropertyMarker {
}
