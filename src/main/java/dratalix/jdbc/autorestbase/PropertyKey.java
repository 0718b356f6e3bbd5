package dratalix.jdbc.autorestbase;

/**
 * One registered connection property: its name, label, default, allowed values, whether a user may
 * edit it, and the value in force for the connection.
 */
public class PropertyKey
{
   public final String name;
   public final String label;
   public final String defaultValue;
   public final String[] choices;
   public final boolean editable;
   /** The value in force: the one given to the connection, else the default. */
   public String value;

   public PropertyKey(String name, String label, String defaultValue, String[] choices, boolean editable)
   {
      this.name = name;
      this.label = label;
      this.defaultValue = defaultValue;
      this.choices = choices;
      this.editable = editable;
      this.value = defaultValue;
   }
}
