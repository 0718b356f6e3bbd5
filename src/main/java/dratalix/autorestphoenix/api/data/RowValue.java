/*
 * Acts as an ObjectValue that passes null to its parent constructor and reports DataType.Row;
 * toString lists each member's own text form inside braces, comma separated.
 */
package dratalix.autorestphoenix.api.data;

import dratalix.autorestphoenix.api.type.DataType;

public class RowValue extends ObjectValue {

	public RowValue() {
		super(null);
	}

	@Override
	public DataType getType() {
		return DataType.Row;
	}
	
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		
		text.append(name).append(":Row:{");
		boolean first = true;
		for (DataRow row : members) {
			if (first)
				first = false;
			else
				text.append(',');
			text.append(row.toString());
		}
		text.append('}');
		
		return text.toString();
	}
}
