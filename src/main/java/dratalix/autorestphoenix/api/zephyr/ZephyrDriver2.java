/*
 * Creates a ZephyrSession for a driver and opens it at once, so the session it returns is already
 * initialized; finishing an entry does nothing.
 */
package dratalix.autorestphoenix.api.zephyr;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ResultFormatter;

public class ZephyrDriver2 extends ResultFormatter {
	
	@Override
	protected ZephyrSession createSession(AbstractSession dbDriver) {
		ZephyrSession s = new ZephyrSession(dbDriver);
		s.open(dbDriver);
		
		return s;
	}

	@Override
	protected void finishEntry(AbstractSession dbDriver) {
	}

}
