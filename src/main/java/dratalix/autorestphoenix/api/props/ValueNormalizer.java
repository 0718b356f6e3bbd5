package dratalix.autorestphoenix.api.props;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixException;

/**
 * Hook attached to a property definition. When a property string is resolved, every hook first
 * normalizes the values, then a second pass lets every hook check them.
 */
public interface ValueNormalizer
{
	/**
	 * Fills in or rewrites values; runs for each definition before any check.
	 */
	void normalize(JdbcDialect dialect, GroupSpec spec, ConnectionProperties props);

	/**
	 * Checks the normalized values and raises the error of a bad or missing one.
	 */
	void postProcess(JdbcDialect dialect, GroupSpec spec, ConnectionProperties props) throws PhoenixException;
}
