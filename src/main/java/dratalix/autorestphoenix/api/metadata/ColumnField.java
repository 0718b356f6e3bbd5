package dratalix.autorestphoenix.api.metadata;

import java.util.Map;

/**
 * A field of a native object: a scalar (ColumnBase) or a complex (MetaComplex). A field directly
 * under its object has no complex; a member of a complex field has it as complex. Both know the
 * object as base.
 */
public abstract class ColumnField extends MetadataItem
{
  /** Path as the mapping names it; starts out as the native path. */
  FieldMapping path;

  /** Native path the value is read from. */
  FieldMapping mapping;

  /** Complex field this one is a member of, or null. */
  MetaComplex complex;

  /** Object this field belongs to. */
  MetadataItem base;

  /** Label the service gives the field, or null. */
  String alias;

  /** Position in the native key, -1 when the field is not a key part. */
  int keyPosition = -1;

  private boolean visited;

  private boolean included = true;

  protected ColumnField(TargetTable parent, String name)
  {
    super.name = name;
    if (parent instanceof MetaComplex)
      this.complex = (MetaComplex) parent;
    this.base = parent == null ? null : (MetadataItem) parent.getDefinition();
    rebase();
  }

  /**
   * Copies the native state of source, including its place in the tree.
   */
  protected ColumnField(ColumnField source)
  {
    copyFrom(source);
    this.path = source.path;
    this.mapping = source.mapping;
    this.complex = source.complex;
    this.base = source.base;
    this.alias = source.alias;
    this.keyPosition = source.keyPosition;
    this.included = source.included;
  }

  /** Recomputes the native path from the container and the name. */
  final void rebase()
  {
    this.mapping = FieldMapping.child(this.complex == null ? null : this.complex.mapping, super.name);
    this.path = this.mapping;
  }

  @Override
  public void setName(String value)
  {
    super.setName(value);
    rebase();
  }

  public abstract boolean isComplex();

  public boolean isLeaf()
  {
    return !isComplex();
  }

  /** A field whose value is one scalar. */
  public boolean isSimple()
  {
    return !isComplex();
  }

  public boolean isIncluded()
  {
    return this.included;
  }

  public void setIncluded(boolean value)
  {
    this.included = value;
  }

  /**
   * Marks the field as taken by an explicit mapping: it reads from the path the mapping names it
   * by, and with included false the reflection of its object leaves it out.
   */
  public void refresh(boolean included)
  {
    this.mapping = this.path;
    this.included = included;
  }

  /**
   * A copy of this field for the mapping, named in names like this one. A positive offset makes
   * the copy element number offset (from 1) of the list this field is the element of.
   */
  protected abstract ColumnField copyWith(Map<MetadataItem, String> names, boolean keepSource, int offset);

  /**
   * Completes a copy made by copyWith; see there.
   */
  protected ColumnField copyInto(ColumnField copy, Map<MetadataItem, String> names, boolean keepSource, int offset)
  {
    if (!keepSource)
    {
      copy.complex = null;
      copy.rebase();
    }
    if (offset > 0 && this.complex != null)
    {
      copy.mapping = new FieldMapping(this.complex.mapping, offset - 1, null);
      copy.path = copy.mapping;
    }
    if (names != null && names.containsKey(this))
      names.put(copy, names.get(this));
    return copy;
  }

  public String getAlias()
  {
    return this.alias;
  }

  public String getLabel()
  {
    return this.alias;
  }

  public void setLabel(String value)
  {
    this.alias = value;
  }

  /** The name the source knows the field by. */
  public String getSourceName()
  {
    return this.mapping == null ? super.name : this.mapping.getName();
  }

  public FieldMapping getMapping()
  {
    return this.mapping;
  }

  public int getKeyIndex()
  {
    return this.keyPosition;
  }

  public void setKeyIndex(int value)
  {
    this.keyPosition = value;
  }

  public boolean isVisited()
  {
    return this.visited;
  }

  public void setVisited(boolean value)
  {
    this.visited = value;
  }

  /** The node holding this field: its complex, or else its object. */
  public TargetTable targetTable()
  {
    return this.complex != null ? this.complex : (TargetTable) this.base;
  }

  @Override
  public String toString()
  {
    return this.mapping == null ? String.valueOf(super.name) : this.mapping.getDescription();
  }
}
