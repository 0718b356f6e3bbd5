/*
 * Passes a row value through unchanged: the singleton casts the incoming DataRow to TypedValue and
 * returns the value it holds, ignoring the session, field, maxLength and requestedScale arguments.
 */
package dratalix.autorestphoenix.convert;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.metadata.MetadataField;

public class ObjectConverter extends AbstractConverter<Object> {

	private static final ObjectConverter INSTANCE = new ObjectConverter();

	private ObjectConverter() {
	}

	public static ObjectConverter getInstance() {
		return INSTANCE;
	}

	@Override
	public Object convert(AbstractSession session, MetadataField field, DataRow raw, long maxLength, int requestedScale) {
		// Any DataRow that is not a TypedValue makes this cast throw ClassCastException.
		TypedValue value = (TypedValue)raw;
		return value.getValue();
	}

}
