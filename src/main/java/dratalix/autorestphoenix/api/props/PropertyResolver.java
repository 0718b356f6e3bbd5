package dratalix.autorestphoenix.api.props;

/**
 * Lets each component supply its own fallback order when a key is looked up.
 */
public interface PropertyResolver
{
	/**
	 * Find the value from the property inspection information, this allows each component to 
	 * perform its own forms of fallback flows.
	 */
	String resolve(String key, String defaultValue);
	
}
