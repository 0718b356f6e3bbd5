package dratalix.autorestphoenix.api.io;

import java.io.BufferedReader;

/**
 * Gives the character reader a result is parsed from.
 */
public interface ReaderSource {

	BufferedReader getReader();
}
