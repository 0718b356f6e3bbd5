package dratalix.autorestphoenix.api.query;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * Visitor of the WHERE tree, one visit per node class. Every visit does nothing here; subclasses
 * override the node kinds they handle and visit children themselves.
 */
public abstract class QueryRecordBase {

	public void visit(AndExpression expression) throws PhoenixException {}

	public void visit(OrExpression expression) throws PhoenixException {}

	public void visit(ComparisonExpression expression) throws PhoenixException {}

	public void visit(LikeExpression expression) throws PhoenixException {}

	public void visit(InExpression expression) throws PhoenixException {}

	public void visit(NotExpression expression) throws PhoenixException {}

	public void visit(IsNullExpression expression) throws PhoenixException {}

	public void visit(ExistsExpression expression) throws PhoenixException {}

	public void visit(FieldTest test) throws PhoenixException {}

	public void visit(UnknownExpression expression) throws PhoenixException {}

	public void visit(FieldRef ref) throws PhoenixException {}

	public void visit(ValueExpression value) throws PhoenixException {}
}
