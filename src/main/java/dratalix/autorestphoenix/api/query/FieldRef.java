package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.MetadataField;

/**
 * A column named in a condition (type 35): the left side of a comparison, or a right side that is
 * another column.
 */
public class FieldRef extends QueryOptions {

	public FieldRef(MetadataField field) {
		super(FIELD, field);
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
