/*
 * Contract for connection objects that expose their JDBC Connection, a DDBulkLoad, affected-row
 * counts and a schema setter; DDBulkLoadFactory goes through it to reach getBulkLoad.
 */
package dratalix.jdbc.base;

import java.sql.Connection;
import java.sql.SQLException;

import dratalix.jdbc.extensions.DDBulkLoad;

public interface BaseConnectionInternal
{
  public static final String footprint = "$Revision: #1 $"; //$NON-NLS-1$

  public Connection getConnection() throws SQLException;
  public DDBulkLoad getBulkLoad() throws SQLException;
  public int[] getAffectedCounts() throws SQLException;
  public void setCurrentSchema(String schema) throws SQLException;
}
