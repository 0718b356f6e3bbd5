package dratalix.autorestphoenix.api;

/**
 * StreamingResult reports its fetch size as the limit and its streaming-only flag as distinct.
 */
public interface Reportable {

	/**
	 * The row position of the page start.
	 */
	int getSize();
	
	/**
	 * The page size: rows asked for.
	 */
	int getLimit();
	
	/**
	 * The page index, counted from 0 in pages of the page size.
	 */
	int getOffset();

	boolean isDistinct();
	
}
