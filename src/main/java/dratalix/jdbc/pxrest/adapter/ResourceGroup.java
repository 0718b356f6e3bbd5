package dratalix.jdbc.pxrest.adapter;

import java.util.List;

import dratalix.autorestphoenix.api.DefinitionFactory;
import dratalix.autorestphoenix.api.SchemaBuilder;
import dratalix.autorestphoenix.api.ZephyrMetadata;

/**
 * A group of REST operations.
 */
public class ResourceGroup extends SchemaBuilder
{
   public ResourceGroup(ZephyrMetadata parent)
   {
      super(parent);
   }


   /**
    * Adds the operations in list order; one named like an operation already held replaces it.
    */
   public void setChildren(List<RestOperation> operations)
   {
      for (RestOperation op : operations)
         addEntry(op);
   }


   /**
    * Gives the operation a second name, its alias (label), and makes it findable under it as well,
    * e.g. an OData entity set under the name of the set while the operation keeps the name of its
    * entity type; the alias names the table.
    */
   public void addAlias(RestOperation op, String alias)
   {
      op.setLabel(alias);
      entriesByName.put(alias, op);
   }


   @Override
   public DefinitionFactory createFactory()
   {
      // Every operation made here is a RestOperation, which RestAdapter relies on when it casts.
      return new RestOperation(this);
   }

}
