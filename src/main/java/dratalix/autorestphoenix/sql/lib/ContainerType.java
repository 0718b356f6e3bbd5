package dratalix.autorestphoenix.sql.lib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import dratalix.autorestphoenix.sql.SqlAccessException;

/**
 * One pooled JDBC connection with its statements, prepared on first use by index into the
 * pool's SQL list.
 */
public class ContainerType
{
  private final ConnectionConfig config;
  private final String[] sql;
  private final PreparedStatement[] statements;
  private Connection connection;

  ContainerType(ConnectionConfig config, String[] sql)
  {
    this.config = config;
    this.sql = sql;
    this.statements = new PreparedStatement[sql.length];
    connect();
  }

  private void connect()
  {
    try
    {
      this.connection = DriverManager.getConnection(this.config.getUrl(), this.config.getProperties());
    }
    catch (SQLException e)
    {
      throw new SqlAccessException(e.getMessage(), e);
    }
  }

  public PreparedStatement prepare(int index) throws SQLException
  {
    if (this.statements[index] == null)
      this.statements[index] = this.connection.prepareStatement(this.sql[index]);
    return this.statements[index];
  }

  /** Closes the statement, and with it its result set; errors are ignored. */
  public void closeStatement(int index)
  {
    PreparedStatement s = this.statements[index];
    this.statements[index] = null;
    if (s != null)
    {
      try
      {
        s.close();
      }
      catch (SQLException e)
      {
        // the statement is dropped either way
      }
    }
  }

  /** Drops the statements and the connection and opens a new connection. */
  public void reconnect()
  {
    close();
    connect();
  }

  void close()
  {
    for (int i = 0; i < this.statements.length; i++)
      closeStatement(i);
    try
    {
      if (this.connection != null)
        this.connection.close();
    }
    catch (SQLException e)
    {
      // a broken connection is dropped either way
    }
    this.connection = null;
  }

  boolean isOpen()
  {
    try
    {
      return this.connection != null && !this.connection.isClosed();
    }
    catch (SQLException e)
    {
      return false;
    }
  }
}
