/*
 * Gets DatabaseMetaData's table list and user name from the cloud connection's engine, and turns
 * each EngineException into the SQLException that the connection builds from it.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;
import java.util.List;

import dratalix.autorestphoenix.sql.EngineException;
import dratalix.jdbc.autorestbase.BaseSession;
import dratalix.jdbc.autorestbase.TableDescriptor;

/**
 * The schema of a cloud connection's engine, for DatabaseMetaData.
 */
public class CloudSession extends BaseSession
{
   private final CloudConnection cloud;

   public CloudSession(CloudConnection connection)
   {
      this.cloud = connection;
   }

   @Override
   public List<TableDescriptor> getTables() throws SQLException
   {
      try
      {
         return cloud.getEngine().getTables();
      }
      catch (EngineException ee)
      {
         // Both methods send engine failures through this one connection call, so callers get the
         // same kind of SQLException whether the tables or the user name failed.
         throw cloud.toSQLExceptionFromError(ee);
      }
   }

   @Override
   public String getUserName() throws SQLException
   {
      try
      {
         return cloud.getEngine().getUserName();
      }
      catch (EngineException ee)
      {
         throw cloud.toSQLExceptionFromError(ee);
      }
   }
}
