/*
 * Gives typed access to a value and its DataType.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public interface TypedValue<T> {
	public T getValue();
	public DataType getType();
}
