package dratalix.autorestphoenix.api;

/**
 * The row window of a query: rows skipped and the most rows returned.
 */
public class OffsetLimit {

	private final int offset;
	private final int limit;

	public OffsetLimit(int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
	}

	public int getOffset() {
		return this.offset;
	}

	public int getLimit() {
		return this.limit;
	}
}
