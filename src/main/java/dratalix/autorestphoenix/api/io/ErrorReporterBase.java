package dratalix.autorestphoenix.api.io;

import dratalix.autorestphoenix.api.core.AsyncLogBuilder;

/**
 * Base of the error factories: the log builder errors are written to.
 */
public abstract class ErrorReporterBase {

	protected final AsyncLogBuilder logBuilder;

	protected ErrorReporterBase(AsyncLogBuilder logBuilder) {
		this.logBuilder = logBuilder;
	}
}
