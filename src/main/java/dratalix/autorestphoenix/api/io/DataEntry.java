package dratalix.autorestphoenix.api.io;

/**
 * One row of values read or written, in column order.
 */
public class DataEntry {

	private final Object[] values;

	public DataEntry(Object[] values) {
		this.values = values;
	}

	public Object[] getValues() {
		return this.values;
	}
}
