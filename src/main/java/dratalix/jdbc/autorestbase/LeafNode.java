package dratalix.jdbc.autorestbase;

/**
 * A data node that holds one value of the given type code; subclasses name the character
 * encoding of its values.
 */
public abstract class LeafNode
{
   protected final int type;

   protected LeafNode(int type)
   {
      this.type = type;
   }

   public abstract String getEncoding();
}
