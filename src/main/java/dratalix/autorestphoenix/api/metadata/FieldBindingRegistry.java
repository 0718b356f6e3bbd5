/*
 * Keeps one table's field bindings keyed by field, looked up directly or by column ordinal through
 * the parent table.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.HashMap;
import java.util.Set;

public class FieldBindingRegistry
{
  static String cv = "$Revision: #3 $";
  private final Table schema;
  private final HashMap<MetadataField, FieldBinding> bindings = new HashMap<>();
  private int[] ordinals;
  
  public FieldBindingRegistry(Table parent)
  {
    this.schema = parent;
  }

  public void addBinding(MetadataField referent, FieldBinding binding)
  {
    // Dropping the cached ordinals makes the next getOrdinals call rebuild them with the new key.
    this.ordinals = null;
    this.bindings.put(referent, binding);
  }

  public FieldBinding getBinding(MetadataField referent)
  {
    return (FieldBinding)this.bindings.get(referent);
  }

  public FieldBinding getBindingAt(int ordinal)
  {
    MetadataField field = this.schema.getColumn(ordinal);
    return (FieldBinding)this.bindings.get(field);
  }

  public int[] getOrdinals()
  {
    // The array lists each bound field's current index in the map's key iteration order, not
    // sorted, and the same array is returned to every caller until the cache is dropped.
    if (this.ordinals == null)
    {
      Set keys = this.bindings.keySet();
      this.ordinals = new int[keys.size()];
      int index = 0; for (MetadataField field : (Set<MetadataField>) keys)
        this.ordinals[(index++)] = field.getIndex();
    }
    return this.ordinals;
  }

  public int getBindingCount()
  {
    return this.bindings.size();
  }
}
