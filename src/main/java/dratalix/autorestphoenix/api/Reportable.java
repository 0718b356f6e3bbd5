package dratalix.autorestphoenix.api;

/**
 * StreamingResult reports its fetch size as the limit and its streaming-only flag as distinct.
 */
public interface Reportable {

	int getSize();
	
	int getLimit();
	
	int getOffset();

	boolean isDistinct();
	
}
