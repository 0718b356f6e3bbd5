/*
 * Represents a named string that reports DataType.VarChar; JSON output goes through appendText,
 * and toString wraps the value in guillemets.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public class VarCharValue extends DataRow implements TypedValue<String> {
	private String value;

	/**
	 * The string is kept as given, null included, and getValue returns it unchanged.
	 */
	VarCharValue(String name, String value) {
		super(name);
		this.value = value;
	}

	@Override
	public DataType getType() {
		return DataType.VarChar;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public StringBuilder appendTo(StringBuilder json, boolean prefix) {
		if (prefix)
			appendName(json);
		appendText(json, value);
		return json;
	}

	@Override
	public String toString() {
		return name + ':' + "VarChar" + ':' + '\u00ab' + value + '\u00bb';
	}
}
