package dratalix.autorestphoenix.api.zephyr;

import dratalix.autorestphoenix.api.OperationResult;

/**
 * modified reports whether the handler changed column values during an insert or update.
 */
public class UpdateResult implements OperationResult {
	
	public boolean modified = false;

    public UpdateResult() {
    }

}
