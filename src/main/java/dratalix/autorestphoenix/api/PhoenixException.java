/*
 * Unchecked exception carrying a SQL state and numeric error code beside its message; only the
 * four-argument constructor sets them, so the others leave the state null and the code zero.
 */
package dratalix.autorestphoenix.api;

public class PhoenixException extends java.lang.RuntimeException
{
	private static final long serialVersionUID = 6777296358053388657L;
	protected String message;
	protected String sqlState;
	protected int errorCode;

	/**
	 * The cause still reaches getCause through the superclass, while strMessage stays in the field
	 * that getMessage returns ahead of the Throwable message.
	 */
	protected PhoenixException(Throwable cause, String strMessage, String strSQLState, int ErrorCode)
	{
		super(cause);
		message = strMessage;
		sqlState = strSQLState;
		errorCode = ErrorCode;
	}

	protected PhoenixException()
	{
		message = null;
		sqlState = null;
		errorCode = 0;
	}

	protected PhoenixException(String message, Throwable cause)
	{
		super(message, cause);
		message = null;
		sqlState = null;
		errorCode = 0;
	}

	protected PhoenixException(String message)
	{
		super(message);
		message = null;
		sqlState = null;
		errorCode = 0;
	}

	protected PhoenixException(Throwable cause)
	{
		super(cause);
		message = null;
		sqlState = null;
		errorCode = 0;
	}

	/**
	 * The text given to the four-argument constructor, else the usual message.
	 */
	@Override
	public String getMessage()
	{
		return message != null ? message : super.getMessage();
	}

	public final String getSqlState()
	{
		return sqlState;
	}

	public final int getErrorCode()
	{
		return errorCode;
	}
}
