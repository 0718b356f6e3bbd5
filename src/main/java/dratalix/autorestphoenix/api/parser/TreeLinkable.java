/*
 * Declares a labelled node with a path that can attach and detach other TreeLinkable children and
 * relabel itself.
 */
package dratalix.autorestphoenix.api.parser;

public abstract interface TreeLinkable {
  public abstract String getLabel();

  public abstract String getPath();

  public abstract void attachChild(TreeLinkable paramTreeLinkable);

  public abstract void setLabel(String paramString, boolean paramBoolean);

  public abstract void detachChild(TreeLinkable paramTreeLinkable);
}
