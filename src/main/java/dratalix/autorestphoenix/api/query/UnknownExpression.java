package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * A condition the adapter cannot push down (type 37); the engine applies it to the rows itself.
 * The text is the condition as written, for traces.
 */
public class UnknownExpression extends QueryOptions {

	private final String text;

	public UnknownExpression(String text) {
		super(UNKNOWN, null);
		this.text = text;
	}

	public String getText() {
		return this.text;
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
