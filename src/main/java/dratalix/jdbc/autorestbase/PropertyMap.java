/*
 * Stores connection properties under lower-cased keys, so "serverName" and "SERVERNAME" reach one
 * entry. Every put, get, containsKey and remove passes its key through norm. putAll and the
 * copying constructor go through put, so their keys are lowered too. Names from
 * stringPropertyNames therefore come back lower-cased.
 */
package dratalix.jdbc.autorestbase;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Connection properties with keys compared without case, as JDBC URLs and DataSources give them
 * in any case ("serverName", "SERVERNAME").
 */
public class PropertyMap extends Properties implements ConnectionTarget
{
   private static final long serialVersionUID = 1L;

   public PropertyMap()
   {
   }

   public PropertyMap(Properties from)
   {
      if (from != null)
         for (String key : from.stringPropertyNames())
            setProperty(key, from.getProperty(key));
   }

   static String norm(Object key)
   {
      // A non-String key is stored under its String.valueOf text, so the Integer 1 and "1" share
      // an entry; a String is lowered with the root locale, e.g. "serverName" becomes
      // "servername".
      return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : String.valueOf(key);
   }

   @Override
   public synchronized Object put(Object key, Object value)
   {
      return super.put(norm(key), value);
   }

   @Override
   public synchronized Object get(Object key)
   {
      return super.get(norm(key));
   }

   @Override
   public synchronized boolean containsKey(Object key)
   {
      return super.containsKey(norm(key));
   }

   @Override
   public synchronized Object remove(Object key)
   {
      return super.remove(norm(key));
   }

   @Override
   public synchronized void putAll(Map<?, ?> t)
   {
      for (Map.Entry<?, ?> e : t.entrySet())
         put(e.getKey(), e.getValue());
   }

   @Override
   public String getProperty(String key)
   {
      Object v = get(key);
      // A stored value that is not a String gives null, not its text; defaults are consulted only
      // when nothing is stored, under the lowered key.
      return v instanceof String ? (String) v : (v == null && defaults != null ? defaults.getProperty(norm(key)) : null);
   }

   @Override
   public String getProperty(String key, String defaultValue)
   {
      String v = getProperty(key);
      return v == null ? defaultValue : v;
   }

   /** "true", "yes", "on" and "1" (any case) are true; anything else, or no value, is false. */
   public boolean getBooleanProperty(String key)
   {
      String v = getProperty(key);
      if (v == null)
         return false;
      // Trimming first makes " YES " count as true.
      v = v.trim().toLowerCase(Locale.ROOT);
      return v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1");
   }

   @Override
   public void applySetting(String key, String value)
   {
      // Hashtable does not accept null values, so a null setting is turned into a removal instead.
      if (value == null)
         remove(key);
      else
         put(key, value);
   }
}
