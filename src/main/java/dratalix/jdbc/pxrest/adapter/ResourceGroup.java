package dratalix.jdbc.pxrest.adapter;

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


   @Override
   public DefinitionFactory createFactory()
   {
      // Every operation made here is a RestOperation, which RestAdapter relies on when it casts.
      return new RestOperation(this);
   }

}
