package dratalix.autorestphoenix.api.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * Conditions that must all hold (type 28). The engine also hands BETWEEN over as the AND of a
 * >= and a <= comparison. A child of the same kind is merged into the node, so a AND (b AND c)
 * has the three children a, b and c, as the adapters expect.
 */
public class AndExpression extends QueryOptions {

	private final QueryOptions[] children;

	public AndExpression(QueryOptions... children) {
		this(AND, children);
	}

	protected AndExpression(int type, QueryOptions[] children) {
		super(type, null);
		List<QueryOptions> flat = new ArrayList<QueryOptions>();
		for (QueryOptions child : children) {
			if (child.getType() == type && child instanceof AndExpression)
				flat.addAll(Arrays.asList(((AndExpression) child).children));
			else
				flat.add(child);
		}
		this.children = flat.toArray(new QueryOptions[flat.size()]);
	}

	public int getCount() {
		return this.children.length;
	}

	public QueryOptions getChild(int index) {
		return this.children[index];
	}

	@Override
	public void accept(QueryRecordBase visitor) throws PhoenixException {
		visitor.visit(this);
	}
}
