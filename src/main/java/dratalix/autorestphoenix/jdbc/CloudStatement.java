/*
 * Runs a statement's SQL, parameters and row limit on the cloud connection's engine with the
 * connection's fetch size, then moves the engine's warnings into the statement's error collector.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

import dratalix.autorestphoenix.sql.EngineErrorChain;
import dratalix.autorestphoenix.sql.EngineException;
import dratalix.jdbc.autorestbase.BaseStatement;
import dratalix.jdbc.autorestbase.StatementResult;

/**
 * Statement of a cloud connection: runs its SQL on the connection's engine.
 */
public class CloudStatement extends BaseStatement
{
   private final CloudConnection cloud;

   public CloudStatement(CloudConnection connection)
   {
      super(connection);
      this.cloud = connection;
   }

   @Override
   protected StatementResult run(String sql, Object[] values, int maxRows) throws SQLException
   {
      // A null engine means the connection is closed; 08003 is the standard SQL state for a
      // connection that does not exist.
      if (cloud.getEngine() == null)
         throw new SQLException("Connection is closed", "08003");
      try
      {
         StatementResult r = cloud.getEngine().execute(sql, values, maxRows, cloud.getFetchSize());
         cloud.addErrorsTo(connection.getErrorCollector());
         return r;
      }
      catch (EngineErrorChain eec)
      {
         // EngineErrorChain is a subclass of EngineException, so its catch must come first to keep
         // the per-item errors for the SQLException.
         throw cloud.toSQLExceptionFromChain(eec);
      }
      catch (EngineException ee)
      {
         throw cloud.toSQLExceptionFromError(ee);
      }
   }
}
