package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.MetadataField;

/**
 * A bare boolean column used as a condition (type 36): WHERE active.
 */
public class FieldTest extends QueryOptions {

	public FieldTest(MetadataField field) {
		super(FIELD_TEST, field);
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
