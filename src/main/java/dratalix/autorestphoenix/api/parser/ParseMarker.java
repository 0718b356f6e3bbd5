/*
 * Declares an empty interface; implementing it only adds a type tag.
 */
package dratalix.autorestphoenix.api.parser;

public interface ParseMarker {

}
