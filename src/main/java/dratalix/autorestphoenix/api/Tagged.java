package dratalix.autorestphoenix.api;

/**
 * Marker with no methods; StreamingResult implements it.
 */
public interface Tagged {
	// tag interface
}
