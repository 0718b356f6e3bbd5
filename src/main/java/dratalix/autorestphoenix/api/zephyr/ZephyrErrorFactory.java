/*
 * Builds PhoenixException objects for the failures this driver reports. Most methods pick a fixed
 * vendor code, take its SQL state from sqlStateOf, log the message at CONFIG level when that level
 * is enabled, and then return the exception. Nothing here throws; callers throw the returned
 * exception, as AbstractZephyrHandler.fetchRows does with initMessages. Socket, generic, wrapped
 * and state errors are passed on to the PhoenixErrors base methods.
 */
package dratalix.autorestphoenix.api.zephyr;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.logging.Level;

import dratalix.autorestphoenix.api.Catalog;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.metadata.Table;

@SuppressWarnings("serial")
public class ZephyrErrorFactory extends PhoenixErrors {
	@SuppressWarnings("unused")
	private static String revision = "$Revision: #4 $";

	public ZephyrErrorFactory(String filename, AsyncLogBuilder asyncLogBuilder) {
		super(filename, asyncLogBuilder);
	}

	public PhoenixException wrapIoError(IOException e, String host, String pseudoTableName, boolean tableValid) {
		return super.socketError(e, host, pseudoTableName, tableValid);
	}

	/**
	 * Both placeholders are replaced by the arguments' toString values, so "length {actual}
	 * exceeds {limit}" with 5000 and 4000 becomes "length 5000 exceeds 4000"; null arguments throw
	 * NullPointerException.
	 */
	public PhoenixException createLimitError(String pattern, Object length, Object limit) {
		final int code = 9911;
		String message = pattern.replace("{actual}", length.toString()).replace("{limit}", limit.toString());
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.begin(message).logMessage(Level.CONFIG, "ZephyrError.zephyrLimitExceeded");
		return Catalog.createException(message, sqlStateOf(code), code);
	}

	/**
	 * The SQL state comes from the HTTP status instead of the vendor code: 401 gives "28000", 504
	 * gives "HYT01", and 500 falls to the default "HY000". The response's error id becomes the
	 * message.
	 */
	public PhoenixException createLoginError(int errorCode, String errorUID) {
		String sqlState = "";
		switch (errorCode) {
		default:
			sqlState = "HY000"; // General error
			break;
		case HttpURLConnection.HTTP_PROXY_AUTH:
		case HttpURLConnection.HTTP_FORBIDDEN:
		case HttpURLConnection.HTTP_UNAUTHORIZED:
		case HttpURLConnection.HTTP_BAD_REQUEST:
		case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
			// Invalid authorization specification
			sqlState = "28000";
			break;
		case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
		case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
			// Login timeout expired
			sqlState = "HYT01";
			break;
		}
		final int code = 9919;
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.reset().addString(Integer.toString(errorCode), errorUID).logMessage(Level.CONFIG, "ZephyrError.loginFailed");
		return Catalog.createException(errorUID, sqlState, code);
	}

	public PhoenixException initMessages(String name) {
		final int code = 9910;
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.begin(name).logMessage(Level.CONFIG, "ZephyrError.zephyrNoSuchTableError");
		// Returned by the handler's default fetchRows, with the name of the result's owner table.
		return Catalog.createException("There is no table named \"" + name + '"', sqlStateOf(code), code);
	}

	public PhoenixException createOptionError(boolean config, String optionName, String optionValue) {
		final int code = 9912;
		String optionType = config ? "Error in configuration option " : "Error in session option ";
		String message = optionType + optionName + ": " + optionValue;
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.begin(message).logMessage(Level.CONFIG, "ZephyrError.zephyrOptionError");
		return Catalog.createException(message, sqlStateOf(code), code);
	}

	/**
	 * Joins the parameter templates with " or ", putting a space before each one, so templates a
	 * and b give " a or  b" after the leading sentence.
	 */
	public PhoenixException createPathError(Table idColumn, QueryParam ... queryRefs) {
		final int code = 9902;
		StringBuilder options = new StringBuilder("");
		for (QueryParam ref : queryRefs) {
			if (options.length() > 0)
				options.append(" or ");
			options.append(" ").append(ref.getTemplate());
		}
		// Inserts the sentence at position 0 so that it comes before the list of templates.
		options.insert(0, "No URI could satisfy the request on table " + idColumn.getSchemaName() + '.' + idColumn.getName() + ". Supply " + "one of the following sets of criteria:");
		String message = options.toString();
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.begin(message).logMessage(Level.CONFIG, "ZephyrError.zephyrPathError");
		return Catalog.createException(message, sqlStateOf(code), code);
	}

	public PhoenixException createQuotaError(String message, boolean requests) {
		// Request quotas use code 9914 and all other quotas 9913, so callers can tell them apart.
		final int code = requests ? 9914 : 9913;
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.begin(message).logMessage(Level.CONFIG, "ZephyrError.zephyrQuotaError");
		return Catalog.createException(message, sqlStateOf(code), code);
	}

	public PhoenixException createReadOnlyError(String message) {
		final int code = 9909;
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.begin(message).logMessage(Level.CONFIG, "ZephyrError.zephyrReadOnlyError");
		return Catalog.createException(message, sqlStateOf(code), code);
	}

	public PhoenixException createReloginError(String message) {
		final int code = 9915;
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.begin(message).logMessage(Level.CONFIG, "ZephyrError.zephyrReloginError");
		return Catalog.createException(message, sqlStateOf(code), code);
	}

	public PhoenixException createSslRequiredError(String message) {
		final int code = 9908;
		String sslMessage = "Connecting to " + message + " requires SSL in this configuration";
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.begin(sslMessage).logMessage(Level.CONFIG, "ZephyrError.zephyrRequiresSSL");
		return Catalog.createException(sslMessage, sqlStateOf(code), code);
	}

	public PhoenixException createGenericError(String argument) {
		return super.createError((Exception)null, argument);
	}

	public PhoenixException wrapException(Exception e) {
		return super.createError(e);
	}

	public PhoenixException createStateError(String id, String interactionState) {
		return super.restError(id, interactionState);
	}

	public PhoenixException createMissingValueError(String message, String columnName) {
		final int code = 9920;
		// With no message given, a default one is built from the column name.
		if (message == null)
			message = "Column \"" + columnName + "\" requires a value to complete this operation, " + "but no value was supplied.";
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.begin(message).logMessage(Level.CONFIG, "ZephyrError.zephyrMissingMandatoryValue");
		return Catalog.createException(message, sqlStateOf(code), code);
	}

	public PhoenixException createIncompatibleColumnsError(String resource) {
		final int code = 9921;
		if (logBuilder.isLoggable(Level.CONFIG))
			logBuilder.begin(resource).logMessage(Level.CONFIG, "zephyrIncompatibleColumns.incompatibleColumns");
		return Catalog.createException(resource, sqlStateOf(code), code);
	}
}
