package dratalix.autorestphoenix.api;

import java.sql.SQLException;

import dratalix.autorestphoenix.sql.SqlException;

/**
 * Builds engine exceptions from a finished message, or from an error of an outside JDBC driver;
 * numbered messages go through PhoenixErrors.
 */
public final class Catalog
{
	private Catalog()
	{
	}

	public static PhoenixException createException(String message, String sqlState, int code)
	{
		return new SqlException(null, message, sqlState, code);
	}

	/**
	 * Keeps the message, SQL state and code of the driver's error, with the error as cause.
	 */
	public static PhoenixException fromSql(SQLException e)
	{
		return new SqlException(e, e.getMessage(), e.getSQLState() == null ? PhoenixErrors.SQL_STATE_GENERAL_ERROR : e.getSQLState(), e.getErrorCode());
	}
}
