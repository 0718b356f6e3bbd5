package dratalix.autorestphoenix.sql;

/**
 * Names of schema objects as the engine resolves them: a part with its owner (table in schema,
 * schema in catalog), and the reference to the current default schema of a connection.
 */
public class ObjectName
{
   public static class Part
   {
      public final String name;
      public final Part owner;

      public Part(String name, Part owner)
      {
         this.name = name;
         this.owner = owner;
      }

      public String getName()
      {
         return name;
      }
   }

   /** A name written with its owner, such as SCHEMA.TABLE. */
   public static class Qualified extends Part
   {
      public Qualified(String name, Part owner)
      {
         super(name, owner);
      }
   }

   /** The connection's current default schema; null until one is set. */
   public static class Ref
   {
      private Part current;

      public Part current()
      {
         return current;
      }

      public void set(Part value)
      {
         current = value;
      }
   }
}
