package dratalix.autorestphoenix.sql;

import java.util.List;

import dratalix.jdbc.autorestbase.StatementResult;
import dratalix.jdbc.autorestbase.TableDescriptor;

/**
 * The operations of an engine connection, whether the engine runs in the same JVM
 * ({@link SqlConnection}) or in an engine server (server.RemoteEngine).
 */
public interface EngineCalls
{
   /** Runs one statement; maxRows 0 means all rows, fetchSize 0 the adapter's page size. */
   StatementResult execute(String sql, Object[] params, int maxRows, int fetchSize) throws EngineException;

   List<TableDescriptor> getTables() throws EngineException;

   String getUserName() throws EngineException;

   void setAutoCommit(boolean autoCommit) throws EngineException;

   void commit() throws EngineException;

   void rollback() throws EngineException;

   void setTransactional(boolean transactional) throws EngineException;

   /** The warnings gathered since the last call, as engine errors. */
   EngineException[] getErrors();

   void close();
}
