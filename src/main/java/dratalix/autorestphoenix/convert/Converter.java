package dratalix.autorestphoenix.convert;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.metadata.MetadataField;

/**
 * Turns one value read from a response into the Java value of a column's type.
 */
public interface Converter<T>
{
	/**
	 * @param maxLength the column's width; 0 means no limit
	 * @param scale the column's scale; negative means no limit
	 * @return the converted value, or null when it has none
	 */
	T convert(AbstractSession session, MetadataField field, DataRow raw, long maxLength, int scale);
}
