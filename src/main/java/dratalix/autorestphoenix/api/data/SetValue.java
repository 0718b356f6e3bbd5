/*
 * Acts as a CompositeValue that reports DataType.Set; JSON output comes from the inherited
 * appendTo, while toString lists each item's text form between angle brackets.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public class SetValue extends CompositeValue {

	public SetValue(String name) {
		super(name);
	}

	@Override
	public DataType getType() {
		return DataType.Set;
	}
	
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		
		text.append(name).append(":Set:<");
		boolean first = true;
		for (DataRow row : getItems()) {
			if (first)
				first = false;
			else
				text.append(',');
			text.append(row.toString());
		}
		text.append('>');
		
		return text.toString();
	}
}
