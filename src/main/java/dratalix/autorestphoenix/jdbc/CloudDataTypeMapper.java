package dratalix.autorestphoenix.jdbc;

import dratalix.autorestphoenix.api.BaseConnection;
import dratalix.jdbc.autorestbase.BaseDataTypeMapper;

/**
 * The types of a cloud connection, named as the adapter's dialect names them.
 */
public class CloudDataTypeMapper extends BaseDataTypeMapper
{
   private final CloudConnection cloud;

   public CloudDataTypeMapper(CloudConnection connection)
   {
      this.cloud = connection;
   }

   @Override
   public String getTypeName(int jdbcType)
   {
      if (!(cloud instanceof BaseConnection))
         return null;
      try
      {
         return ((BaseConnection) cloud).getTypeName(jdbcType);
      }
      catch (RuntimeException e)
      {
         // the dialect's type map has no entry for this type
         return null;
      }
   }
}
