package dratalix.autorestphoenix.api.metadata;

import java.util.List;

/**
 * A native node that holds fields: an object (DefinitionBase) or a complex field (MetaComplex).
 */
public interface TargetTable
{
  String getName();

  /** The object this node belongs to; an object returns itself. */
  DefinitionBase getDefinition();

  List<ColumnField> getFields();

  default ColumnField getField(int i)
  {
    return getFields().get(i);
  }

  /** The member of that name, or null. */
  ColumnField findField(String name);

  /** Appends a member created with this node as its parent. */
  void addField(ColumnField field);

  /** The scalar member of that name, or null. */
  default ColumnBase findColumn(String name)
  {
    ColumnField f = findField(name);
    return f instanceof ColumnBase ? (ColumnBase) f : null;
  }

  /** Readable text naming this node and its place in the tree. */
  String describe();
}
