/*
 * Declares a node of a parsed syntax tree. Each node reports an int kind, its text, position, data
 * type and several flags, and links to its parent, next sibling and children. A node can be
 * validated, bound through a Binder, and evaluated against an AbstractDriverConnection to one
 * value or to an array of values.
 */
package dratalix.autorestphoenix.api.parser;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.type.Binder;
import dratalix.autorestphoenix.api.type.DataType;

public abstract interface SyntaxNode {

  public abstract boolean matches(SyntaxNode path);

  @Override
  public abstract boolean equals(Object obj);

  public abstract int getKind();

  public abstract String getText();

  public abstract SyntaxNode[] getChildren();

  public abstract int getPosition();

  public abstract DataType getDataType();

  public abstract boolean isOptional();

  public abstract boolean isResolved();

  public abstract boolean isConstant();

  public abstract void validate();

  public abstract SyntaxNode getParent();

  public abstract SyntaxNode getNext();

  public abstract boolean isLeaf();

  public abstract void addChild(SyntaxNode child);

  public abstract void bind(Binder binder);

  public abstract Object evaluate(AbstractDriverConnection connection, DataType expected);

  public abstract Object[] evaluateAll(AbstractDriverConnection connection, DataType expected);

  public abstract boolean isKind(int kind);

  public abstract Object evaluateIn(AbstractDriverConnection connection) throws PhoenixException;

  public abstract DataType getResultType();

  public abstract Object[] evaluateAllIn(AbstractDriverConnection conn) throws PhoenixException;
  /**
   * NODE_LEAF and NODE_ATOM share the value 1, so a kind of 1 stands for either one; NODE_NONE is
   * 0.
   */
  public static final int NODE_NONE = 0;
  public static final int NODE_LEAF = 1;
  public static final int NODE_ATOM = 1;
  public static final int NODE_LIST = 2;
  public static final int NODE_GROUP = 3;
}
