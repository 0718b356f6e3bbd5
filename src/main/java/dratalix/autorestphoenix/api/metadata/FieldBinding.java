package dratalix.autorestphoenix.api.metadata;

/**
 * Fixed pairing of a link and one of its fields. Neither can be changed after construction.
 */
public class FieldBinding
{
  static String cv = "$Revision: #3 $";
  private final MetaLink table;
  private final MetadataField field;
  
  public FieldBinding(MetaLink table, MetadataField field)
  {
    this.table = table;
    this.field = field;
  }

  public MetadataField getField()
  {
    return this.field;
  }

  public MetaLink getTable() {
    return this.table;
  }
}
