/*
 * Acts as an ObjectValue that reports DataType.Tuple and writes its members as a JSON array in
 * member order, leaving out the member names.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public class TupleValue extends ObjectValue {

	/**
	 * Constructs an instance of TupleValue.
	 */
	public TupleValue(String name) {
		super(name);
	}

	/**
	 * Constructs an instance of TupleValue.
	 */
	public TupleValue(String name, int capacity) {
		super(name, capacity);
	}

	@Override
	public DataType getType() {
		return DataType.Tuple;
	}
	
	@Override
	public StringBuilder appendTo(StringBuilder json, boolean prefix) {
		if (prefix) 
			appendName(json);
		json.append('[');
		// Expects at least one member; the first is written with no leading comma, and each later
		// member gets one.
		StringBuilder result = members.get(0).appendTo(json, false);
		for (int i = 1; i < members.size(); i++) {
			result.append(',');
			members.get(i).appendTo(result, false);
		}
		result.append(']');
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		
		text.append(name).append(":Tuple:(");
		boolean first = true;
		// The text form uses parentheses and includes each member's full toString, names included.
		for (DataRow row : members) {
			if (first)
				first = false;
			else
				text.append(',');
			text.append(row.toString());
		}
		text.append(')');
		
		return text.toString();
	}
}
