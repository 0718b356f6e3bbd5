package dratalix.autorestphoenix.api.metadata;

/**
 * The key columns a link binds in its target table, in key order.
 */
public interface Binding
{
  int getKeyCount();

  ColumnBase getTargetKey(int i);

  boolean allowsUpstream();
}
