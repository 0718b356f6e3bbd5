/*
 * Result of a write that holds one modified flag, false by default.
 */
package dratalix.autorestphoenix.api.zephyr;

import dratalix.autorestphoenix.api.TypeInfo;

public class UpdateResult implements TypeInfo {
	
	public boolean modified = false;

    public UpdateResult() {
    }

}
