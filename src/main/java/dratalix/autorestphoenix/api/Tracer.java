package dratalix.autorestphoenix.api;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects name/value pairs for one trace line and writes them with a location name:
 * reset(), put(name, value)..., log(level, location). Nothing is collected while the logger
 * does not log at FINE.
 */
public class Tracer {

	private final Logger logger;
	private final StringBuilder line = new StringBuilder();

	public Tracer(Logger logger) {
		this.logger = logger;
	}

	public boolean isEnabled() {
		return this.logger.isLoggable(Level.FINE);
	}

	public Tracer reset() {
		this.line.setLength(0);
		return this;
	}

	public Tracer put(String name, Object value) {
		if (this.line.length() > 0) this.line.append(", ");
		this.line.append(name).append('=').append(value);
		return this;
	}

	public void log(Level level, String location) {
		this.logger.log(level, location + ": " + this.line);
		this.line.setLength(0);
	}
}
