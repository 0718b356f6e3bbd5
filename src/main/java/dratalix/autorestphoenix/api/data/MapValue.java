/*
 * Stores a map as a list of two-member UdtValue pairs, with the key at KEY_INDEX 0 and the value
 * at VALUE_INDEX 1; put builds each pair and appendTo writes the pairs as one JSON object.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public class MapValue extends CompositeValue {
	public static final String KEY = "KEY";
	public static final String VALUE = "VALUE";
	
	static final int KEY_INDEX = 0;
	static final int VALUE_INDEX = 1;
	
	/**
	 * Constructs an instance of MapValue.
	 */
	public MapValue(String name) {
		super(name);
	}

	@Override
	public DataType getType() {
		return DataType.Map;
	}
	
	public void put(DataRow key, DataRow value) {
		// The pair is unnamed and sized for exactly two members; appendTo and toString both read
		// it back by KEY_INDEX and VALUE_INDEX.
		UdtValue pair = new UdtValue("", 2);
		pair.add(KEY_INDEX, key);
		pair.add(VALUE_INDEX, value);
		add(pair);
	}

	@Override
	public StringBuilder appendTo(StringBuilder json, boolean prefix) {
		int count = items.size();
		// An empty map writes nothing at all, not even its name or an empty {}.
		if (count > 0) {
			if (prefix)
				appendName(json);
			json.append('{');
			for (int i = 0; i < count; i++) {
				if (i > 0) json.append(',');
				((UdtValue) items.get(i)).get(KEY_INDEX).appendTo(json, false);
				json.append(':');
				((UdtValue) items.get(i)).get(VALUE_INDEX).appendTo(json, false);	
			}
			json.append('}');
		}
		return json;
	}
	
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		
		text.append(name).append(":Map:[");
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) text.append(',');
			// Only the values appear in the text form; keys are left out.
			text.append(((UdtValue) items.get(i)).get(VALUE_INDEX).toString());
		}
		text.append(']');
		
		return text.toString();
	}
}
