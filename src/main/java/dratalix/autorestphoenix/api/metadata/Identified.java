package dratalix.autorestphoenix.api.metadata;

/**
 * Interface for items that have an index, a required flag and a label.
 */
public interface Identified {

	/**
	 * @return the index of this item
	 */
	public int getIndex();

	/**
	 * @return A value of {@code true} if this item is required, otherwise false
	 */
	public boolean isRequired();

	
	
	/**
	 * @return the label of this item
	 */
	public String getLabel();
}
