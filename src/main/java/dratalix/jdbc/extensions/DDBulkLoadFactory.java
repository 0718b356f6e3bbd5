/*
 * Returns a connection's bulk loader after checking the connection. getInstance rejects a null
 * connection, a closed connection, or one not implementing BaseConnectionInternal by throwing a
 * SQLException with state HY000 and a message looked up by code; otherwise it delegates to
 * getBulkLoad.
 */
package dratalix.jdbc.extensions;

import java.sql.Connection;
import java.sql.SQLException;

import dratalix.jdbc.autorestbase.BaseMessages;
import dratalix.jdbc.base.BaseConnectionInternal;

public final class DDBulkLoadFactory
{
  static final String footprint = "$Revision: #1 $";

  public static final DDBulkLoad getInstance(Connection connection) throws SQLException
    {
      int error = 0;
      // Null is tested first so isClosed is never called on a null reference, and a closed
      // connection is reported before the type test.
      if (connection == null)
        error = 6164;
      else if (connection.isClosed())
        error = 6166;
      else if (!(connection instanceof BaseConnectionInternal))
        error = 6165;
      if (error == 0)
        return ((BaseConnectionInternal)connection).getBulkLoad();
      BaseMessages _rest = new BaseMessages();
      throw new SQLException(_rest.getMessage(error, null, false), "HY000");
    }
}
