/*
 * Holds a named int together with the DataType it was built with, so one class can carry any
 * integer-like type; JSON output is the bare number and toString gives name:type:value.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public class IntValue extends DataRow implements TypedValue<Integer> {
	private DataType type;
	private int value;

	IntValue(String name, DataType type, int value) {
		super(name);
		this.value = value;
		this.type = type;
	}

	@Override
	public DataType getType() {
		return type;
	}

	@Override
	public Integer getValue() {
		return value;
	}

	@Override
	public StringBuilder appendTo(StringBuilder json, boolean prefix) {
		if (prefix)
			appendName(json);
		json.append(value);
		return json;
	}

	@Override
	public String toString() {
		return name + ':' + type.name() + ':' + value;
	}
}
