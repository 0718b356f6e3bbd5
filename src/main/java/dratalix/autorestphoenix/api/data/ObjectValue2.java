/*
 * Wraps a value of any Java type with the DataType it was given, and chooses how to write it to
 * JSON from that type's code.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.Base64Encoder;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.sql.types.BinaryValue;

public class ObjectValue2<T> extends DataRow implements TypedValue<T> {
	private DataType type;
	private T value;

	ObjectValue2(String name, DataType type, T value) {
		super(name);
		this.value = value;
		this.type = type;
	}

	@Override
	public DataType getType() {
		return type;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public StringBuilder appendTo(StringBuilder json, boolean prefix) {
		if (prefix)
			appendName(json);
		// A null value takes the '_' branch before typeCode is consulted, so every null prints as
		// null; 'c' goes through appendText, 'x' must hold a BinaryValue and becomes a quoted
		// Base64 string, and any other code prints value.toString() bare.
		switch (value == null ? '_' : type.typeCode()) {
		case '_':
			json.append("null");
			break;
		case 'c':
			appendText(json, value.toString());
			break;
		case 'x':
			byte[] bytes = ((BinaryValue) value).getBytes();
			json.append('"').append(Base64Encoder.encode(bytes)).append('"');
			break;
		default:
			json.append(value.toString());
			break;
		}
		return json;
	}

	@Override
	public String toString() {
		// Guillemets mark where the value starts and ends, so empty or space-padded values stay
		// visible.
		return name + ':' + type.name() + ':' + '\u00ab' + value + '\u00bb';
	}
}
