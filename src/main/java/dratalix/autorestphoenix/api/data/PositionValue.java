/*
 * Acts as an IntegerValue that reports DataType.Position instead, with a toString labelled
 * Position.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public class PositionValue extends IntegerValue {

	PositionValue(String name, int value) {
		super(name, value);
	}

	@Override
	public DataType getType() {
		return DataType.Position;
	}
	
	@Override
	public String toString() {
		return name + ':' + "Position" + ':' + super.getValue();
	}
}
