/*
 * Represents a named boolean whose value, JSON output and text form are all fixed to true,
 * whatever the name; it reports DataType.Boolean.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public class BooleanValue2 extends DataRow implements TypedValue<Boolean> {

	BooleanValue2(String name) {
		super(name);
	}

	@Override
	public DataType getType() {
		return DataType.Boolean;
	}

	@Override
	public Boolean getValue() {
		return true;
	}

	@Override
	public StringBuilder appendTo(StringBuilder json, boolean prefix) {
		if (prefix)
			appendName(json);
		json.append("true");
		return json;
	}

	@Override
	public String toString() {
		return name + ':' + "Boolean" + ':' + "true";
	}
}
