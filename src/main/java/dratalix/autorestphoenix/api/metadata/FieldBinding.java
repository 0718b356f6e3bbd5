/*
 * A fixed pairing of a metadata field with the table it is bound to, as stored by
 * FieldBindingRegistry.
 */
package dratalix.autorestphoenix.api.metadata;

public class FieldBinding
{
  static String cv = "$Revision: #3 $";
  private final Table table;
  private final MetadataField field;
  
  public FieldBinding(Table table, MetadataField field)
  {
    this.table = table;
    this.field = field;
  }

  public MetadataField getField()
  {
    return this.field;
  }

  public Table getTable() {
    return this.table;
  }
}
