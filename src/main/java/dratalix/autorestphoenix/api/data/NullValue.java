/*
 * Represents a named SQL null: it reports DataType.Null, returns null from getValue, and writes
 * the JSON literal null after the optional name.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public class NullValue extends DataRow implements TypedValue<Object> {

	NullValue(String name) {
		super(name);
	}

	@Override
	public DataType getType() {
		return DataType.Null;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public StringBuilder appendTo(StringBuilder json, boolean prefix) {
		if (prefix)
			appendName(json);
		json.append("null");
		return json;
	}

	@Override
	public String toString() {
		return name + ':' + "Null" + ':' + "null";
	}
}
