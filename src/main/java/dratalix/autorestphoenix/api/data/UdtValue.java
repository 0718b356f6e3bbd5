/*
 * Acts as an ObjectValue that reports DataType.UDT; MapValue uses unnamed two-member instances of
 * it as key/value pairs.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public class UdtValue extends ObjectValue {

	/**
	 * Constructs an instance of UdtValue.
	 */
	public UdtValue(String name) {
		super(name);
	}

	/**
	 * Constructs an instance of UdtValue.
	 */
	public UdtValue(String name, int capacity) {
		super(name, capacity);
	}

	@Override
	public DataType getType() {
		return DataType.UDT;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		
		text.append(name).append(":UDT:{");
		boolean first = true;
		for (DataRow row : members) {
			if (first)
				first = false;
			else
				text.append(',');
			// Each member is written as its name, '=' and then its own toString, which for the
			// value classes here starts with the name again.
			text.append(row.name).append('=').append(row.toString());
		}
		text.append('}');
		
		return text.toString();
	}
}
