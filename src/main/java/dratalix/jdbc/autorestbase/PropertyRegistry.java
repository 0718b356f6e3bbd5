package dratalix.jdbc.autorestbase;

import java.sql.DriverPropertyInfo;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties a connection type registers (name, label, default, choices), with the values of
 * one connection filled in. Lookups ignore case.
 */
public class PropertyRegistry
{
   private final Map<String, PropertyKey> keys = new LinkedHashMap<>();
   private final PropertyMap values;

   public PropertyRegistry(PropertyMap values)
   {
      this.values = values;
   }

   /**
    * Registers a property. A registered default fills the connection's value when none was given.
    */
   public void addProperty(String key, String label, String defaultValue, String[] choices, boolean editable)
   {
      PropertyKey k = new PropertyKey(key, label, defaultValue, choices, editable);
      String given = values.getProperty(key);
      if (given != null)
         k.value = given;
      else if (defaultValue != null)
         values.setProperty(key, defaultValue);
      keys.put(PropertyMap.norm(key), k);
   }

   /**
    * The entry of a key; a key that was never registered gives an entry holding just the
    * connection's value, so its value may be null.
    */
   public PropertyKey getProperty(String key)
   {
      PropertyKey k = keys.get(PropertyMap.norm(key));
      if (k == null)
      {
         k = new PropertyKey(key, key, null, null, false);
         k.value = values.getProperty(key);
      }
      return k;
   }

   /** The registered properties as JDBC reports them from Driver.getPropertyInfo. */
   public DriverPropertyInfo[] toPropertyInfo()
   {
      DriverPropertyInfo[] result = new DriverPropertyInfo[keys.size()];
      int i = 0;
      for (PropertyKey k : keys.values())
      {
         DriverPropertyInfo info = new DriverPropertyInfo(k.name, k.value);
         info.description = k.label;
         info.choices = k.choices;
         info.required = false;
         result[i++] = info;
      }
      return result;
   }
}
