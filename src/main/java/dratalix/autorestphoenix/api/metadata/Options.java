package dratalix.autorestphoenix.api.metadata;

/**
 * Key slots of a relationship from a source object to a target node: slot i pairs the source
 * field i with the target key field i.
 */
public class Options implements Binding
{
  private final DefinitionBase definition;
  private final ColumnField[] sourceFields;
  private final ColumnBase[] targetFields;
  private String name;
  private TargetTable target;
  private boolean upstream;
  private boolean downstream = true;
  private boolean enabled = true;

  public Options(DefinitionBase definition, int slots)
  {
    this.definition = definition;
    this.sourceFields = new ColumnField[slots];
    this.targetFields = new ColumnBase[slots];
  }

  public DefinitionBase getDefinition()
  {
    return this.definition;
  }

  public int getSlotCount()
  {
    return this.sourceFields.length;
  }

  public ColumnField getSourceField(int i)
  {
    return this.sourceFields[i];
  }

  public ColumnField getTargetField(int i)
  {
    return this.targetFields[i];
  }

  /** Sets the source (child) field of slot i. */
  public void setField(int i, ColumnField source)
  {
    this.sourceFields[i] = source;
  }

  /** Sets the target (parent) key field of slot i. */
  public void setField(int i, ColumnBase target)
  {
    this.targetFields[i] = target;
  }

  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public TargetTable getTarget()
  {
    return this.target;
  }

  public void setTarget(TargetTable target)
  {
    this.target = target;
  }

  public void setNavigation(boolean upstream, boolean downstream)
  {
    this.upstream = upstream;
    this.downstream = downstream;
  }

  public boolean allowsDownstream()
  {
    return this.downstream;
  }

  @Override
  public boolean allowsUpstream()
  {
    return this.upstream;
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public void setEnabled(boolean value)
  {
    this.enabled = value;
  }

  @Override
  public int getKeyCount()
  {
    return this.targetFields.length;
  }

  @Override
  public ColumnBase getTargetKey(int i)
  {
    return this.targetFields[i];
  }
}
