package dratalix.autorestphoenix.api;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.LogCallback;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.io.ErrorReporterBase;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.api.zephyr.QueryParam;
import dratalix.autorestphoenix.api.zephyr.ValueChoice;
import dratalix.autorestphoenix.sql.ConnectionContext;
import dratalix.autorestphoenix.sql.SqlException;

/**
 * Maps internal error codes to SQL states and message templates loaded from resource bundles, and
 * builds, logs and returns SqlException instances for them. The message map is static and shared
 * by every instance; an instance only adds a per-connection log builder.
 */
public class PhoenixErrors extends ErrorReporterBase {
    
    // connection name for use with localized messages
    protected final String connectionName;
    
    
    // localized resource bundles to skip when loading
    private static Set<String> loadedBundles = new HashSet<>();
    
    
    /**
     * Standard SQLSTATE values: class 08 is a connection exception, 28 an invalid authorization,
     * and HY the implementation-defined class used here for general errors and timeouts.
     */
    public static final String SQL_STATE_CONNECTION_FAILURE     = "08S01";
    public static final String SQL_STATE_GENERAL_ERROR          = "HY000";
    public static final String SQL_STATE_TIMEOUT                = "HYT00";
    public static final String SQL_STATE_CONNECTION_TIMEOUT     = "HYT01";
    public static final String SQL_STATE_INVALID_AUTHORIZATION  = "28000";
    
    
    /**
     * These codes are keys into the message bundles; lookupMessage returns null for a code that no
     * loaded bundle defines.
     */
    public static final int ERROR_CODE_9800 = 9800;
    public static final int ERROR_CODE_9801 = 9801;
    public static final int ERROR_CODE_9802 = 9802;
    public static final int ERROR_CODE_9803 = 9803;
    public static final int ERROR_CODE_9804 = 9804;
    public static final int ERROR_CODE_9805 = 9805;
    public static final int ERROR_CODE_9806 = 9806;
    public static final int ERROR_CODE_9807 = 9807;
    public static final int ERROR_CODE_9808 = 9808;
    public static final int ERROR_CODE_9809 = 9809;
    public static final int ERROR_CODE_9810 = 9810;
    public static final int ERROR_CODE_9811 = 9811;
    public static final int ERROR_CODE_9812 = 9812;
    public static final int ERROR_CODE_9813 = 9813;
    public static final int ERROR_CODE_9814 = 9814;
    public static final int ERROR_CODE_9815 = 9815;
    public static final int ERROR_CODE_9816 = 9816;
    public static final int ERROR_CODE_9817 = 9817;
    public static final int ERROR_CODE_9818 = 9818;
    public static final int ERROR_CODE_9819 = 9819;
    public static final int ERROR_CODE_9820 = 9820;
    

    
    public static final int NOT_SUPPORTED = 9074;
    public static final int CONFIG_VERSION_MISMATCH = 9525;
    public static final int LIMIT_EXCEEDED = 9911;
    public static final int GENERIC_IO_ERROR = 9900;
    public static final int INVALID_FIELD_VALUE = 9901;
    public static final int NO_MATCHING_URI = 9902;
    public static final int SYNTAX_ERROR = 9903;
    public static final int GENERIC_ERROR = 9904;
    public static final int REST_GENERAL_ERROR = 9905;
    public static final int FIELD_TYPE_MISMATCH = 9906;
    public static final int ERROR_CODE_9907 = 9907;
    public static final int ERROR_CODE_9908 = 9908;
    public static final int ERROR_CODE_9909 = 9909;
    public static final int ERROR_CODE_9910 = 9910;
    public static final int ERROR_CODE_9911 = 9911;
    public static final int ERROR_CODE_9912 = 9912;
    public static final int ERROR_CODE_9913 = 9913;
    public static final int ERROR_CODE_9914 = 9914;
    public static final int ERROR_CODE_9915 = 9915;
    public static final int VALUE_OUT_OF_RANGE = 9916;
    public static final int ERROR_CODE_9917 = 9917;
    public static final int UNKNOWN_HOST = 9918;
    public static final int SESSION_EXPIRED = 9919;
    public static final int ERROR_CODE_9920 = 9920;
    public static final int ERROR_CODE_9921 = 9921;
    public static final int ERROR_CODE_9922 = 9922;
    public static final int ERROR_CODE_9923 = 9923;
    public static final int ERROR_CODE_9924 = 9924;
    
    public static final int ERROR_CODE_9925 = 9925;
    public static final int ERROR_CODE_9926 = 9926;
    public static final int ERROR_CODE_9927 = 9927;
    public static final int ERROR_CODE_9928 = 9928;
    public static final int ERROR_CODE_9929 = 9929;
    public static final int ERROR_CODE_9930 = 9930;
    public static final int ERROR_CODE_9931 = 9931;
    public static final int CONNECTION_REFUSED = 9932;
    public static final int ERROR_CODE_9933 = 9933;
    public static final int ERROR_CODE_9934 = 9934;
    
    public static final int ERROR_CODE_9935 = 9935;
    public static final int UNKNOWN_ERROR = 9936;
    public static final int ERROR_CODE_9937 = 9937;
    public static final int ERROR_CODE_9938 = 9938;
    public static final int ERROR_CODE_9939 = 9939;
    public static final int ERROR_CODE_9940 = 9940;
    public static final int MALFORMED_URL = 9941;
    public static final int URI_SYNTAX_ERROR = 9942;
    public static final int ERROR_CODE_9943 = 9943;
    public static final int ERROR_CODE_9944 = 9944;
    
    public static final int ERROR_CODE_9945 = 9945;
    public static final int ERROR_CODE_9946 = 9946;
    public static final int ERROR_CODE_9947 = 9947;
    public static final int ERROR_CODE_9948 = 9948;
    public static final int ERROR_CODE_9949 = 9949;
    public static final int ERROR_CODE_9950 = 9950;
    public static final int ERROR_CODE_9951 = 9951;
    public static final int ERROR_CODE_9952 = 9952;
    public static final int ERROR_CODE_9953 = 9953;
    public static final int ERROR_CODE_9954 = 9954;
    
    public static final int ERROR_CODE_9955 = 9955;
    public static final int ERROR_CODE_9956 = 9956;
    public static final int ERROR_CODE_9957 = 9957;
    public static final int ERROR_CODE_9958 = 9958;
    public static final int ERROR_CODE_9959 = 9959;
    public static final int ERROR_CODE_9960 = 9960;
    public static final int ERROR_CODE_9961 = 9961;
    public static final int ERROR_CODE_9962 = 9962;
    public static final int ERROR_CODE_9963 = 9963;
    public static final int ERROR_CODE_9964 = 9964;
    
    public static final int ERROR_CODE_9965 = 9965;
    public static final int ERROR_CODE_9966 = 9966;
    public static final int ERROR_CODE_9967 = 9967;
    public static final int ERROR_CODE_9968 = 9968;
    public static final int ERROR_CODE_9969 = 9969;
    public static final int ERROR_CODE_9970 = 9970;
    public static final int ERROR_CODE_9971 = 9971;

    
    

    // all error messages loaded so far
    private static final Map<Integer, ErrorMessage> errorMessages = new HashMap<Integer, ErrorMessage>();    
    
    
    // load error messages into a single map
    private static synchronized void initMessages(String connectionName) {
        // Only the first call loads the shared bundles, and the method is synchronized so
        // concurrent first lookups do not load twice. Later bundles replace earlier keys. Code
        // 6097 is put last on every call, so a bundle entry for 6097 never survives.
        if (errorMessages.isEmpty()) {
            registerMessages(ResourceBundle.getBundle("dratalix.autorestphoenix.sql.resources.sql-state-messages"));
            
            // cloud error messages override SQL state messages with the same key
            registerMessages(ResourceBundle.getBundle("dratalix.autorestphoenix.sql.resources.cloud-error-messages"));
        }
        
        // append localized resources, overriding existing keys
        if (connectionName != null && !loadedBundles.contains(connectionName)) {
            // The bundle name is built from the connection name: "Phoenix" gives
            // dratalix.jdbc.phoenix.PhoenixLocal. ResourceBundle.getBundle throws
            // MissingResourceException when no such bundle exists, and that aborts the
            // constructor.
            registerMessages(ResourceBundle.getBundle("dratalix.jdbc." + connectionName.toLowerCase() + "." + connectionName + "Local"));
        }
        
        // register the missing property message
        errorMessages.put(6097, new ErrorMessage(6097, "08001", "A value was not specified for a required property: $$"));
    }
    
    
    /**
     * Copies every well-formed entry of the bundle into the shared map, replacing any entry with
     * the same code. Callers reach this only through initMessages, which holds the class lock.
     */
    private static void registerMessages(ResourceBundle bundle) {
        for (String key : bundle.keySet()) {
            // get the key value and convert to a number
            int code = Strings.parseCode(key);
            // Keys whose parsed code is zero or negative are not registered.
            if (code <= 0) {
                continue;
            }
            
            // get the message value and verify it starts with a SQL state and a space
            String text = bundle.getString(key);
            // The ErrorMessage constructor takes the state from characters 0 to 5 and the template
            // from character 6. A value without a five-character state followed by a space is
            // therefore skipped rather than split wrongly.
            if (!text.matches("[A-Z0-9]{5} .*")) {
                continue;
            }
            
            // create the message
            ErrorMessage message = new ErrorMessage(code, text);
            errorMessages.put(code, message);
        }
    }
    
    
    /**
     * With no builder given, the current connection's builder is used, which is null outside a
     * connection context. Constructing an instance also loads the shared messages and, for a
     * non-null name, that connection's localized bundle.
     */
    public PhoenixErrors(String connectionName, AsyncLogBuilder logBuilder) {
        super(logBuilder == null ? getLogger() : logBuilder);
        this.connectionName = connectionName;
        
        initMessages(connectionName);
    }
    
    
    /**
     * Takes the SQL state from the first five characters of the formatted message, so that message
     * must be at least five characters long. The error code is stored negated: i = 9904 yields
     * -9904.
     */
    @Deprecated
    public static PhoenixException createError(int i, Throwable exception) {
        String message = lookupMessage(i).sqlState + ' ' + formatMessage(i);
        AsyncLogBuilder logBuilder = getLogger();
        if (logBuilder != null && logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.begin(message);
            
            if (exception != null) {
                logBuilder.logError(Level.CONFIG, "Error.error", exception);
            } else {
                logBuilder.logMessage(Level.CONFIG, "Error.error");
            }
        }
        return new SqlException(exception, message.substring(0, 5), -i);

    }
    
    
    @Deprecated
    public static PhoenixException createError(Exception exception, String message, String sqlState, int code) {
        // When message is null the exception supplies it, so exception must then be non-null.
        if (message == null) {
            message = exception.getMessage(); 
        }
        AsyncLogBuilder logBuilder = getLogger();
        if (logBuilder != null && logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.logMessage(Level.CONFIG, "HsqlException: " + message);
        }
        
        // Negative codes are stored as their absolute value, so -9932 and 9932 both yield 9932.
        if (code >= 0) {
            return new SqlException(exception, message, sqlState, code);
        } else {
            return new SqlException(exception, message, sqlState, -code);
        }
    }
    
    
    // global error functions
    
    /**
     * Returns a localized exception for the specified error code.
     * 
     * @param code internal error code to be looked up in the message list
     * @param params formatting parameters as an array of strings
     * @return throwable exception
     */
    public PhoenixException createError(Exception exception, int code, Object... params) {
        // Logs through this instance's builder instead of the current connection's.
        return createError(super.logBuilder, exception, code, params);
    }
    
    
    /**
     * Returns a localized exception for the specified error code.
     * 
     * @param code internal error code to be looked up in the message list
     * @return throwable exception
     */
    public static PhoenixException createError(int code) {
        // The cast passes a null array rather than an array holding one null, so buildMessage
        // skips argument handling entirely.
        return createError(null, null, code, (Object[])null);
    }
    
    
    /**
     * Returns a localized exception for the specified error code.
     * 
     * @param code internal error code to be looked up in the message list
     * @param params formatting parameters as an array of strings
     * @return throwable exception
     */
    public static PhoenixException createError(int code, Object... params) {
        return createError(null, null, code, params);
    }
    
    
    /**
     * Returns a localized exception for the specified error code.
     * 
     * @param logBuilder Property formatter and logging trace tree
     * @param code internal error code to be looked up in the message list
     * @return throwable exception
     */
    public static PhoenixException createError(
            AsyncLogBuilder logBuilder, Exception exception, int code) {
        return createError(logBuilder, exception, code, (Object[])null);
    }
    
    
    /**
     * Returns a localized exception for the specified error code.
     * 
     * @param logBuilder Property formatter and logging trace tree
     * @param code internal error code to be looked up in the message list
     * @param params formatting parameters as an array of strings
     * @return throwable exception
     */
    public static PhoenixException createError(
            AsyncLogBuilder logBuilder, Exception exception, int code, Object... params) {
        // The code must be defined, because buildMessage and the SqlException both read fields of
        // the looked-up message.
        ErrorMessage errorMessage = lookupMessage(code);
        
        String message = buildMessage(exception, errorMessage, params);
        
        // log the error, even if the calling method does not
        logError(logBuilder, exception, errorMessage, message);
        
        // The code is passed through unchanged, unlike the deprecated overloads, which negate it
        // or take its absolute value.
        return new SqlException(exception, message, errorMessage.sqlState, code);
    }
    
    
    /**
     * Returns a new exception instance for a request missing a required field.
     * 
     * @param field the name of the required field that was not specified
     * @return a throwable exception
     */
    public static PhoenixException missingPropertyError(String field) {
        // 6097 is always present because initMessages puts it on every call. The field name
        // replaces the $$ in its template.
        ErrorMessage errorMessage = lookupMessage(6097);
        String message = buildMessage(null, errorMessage, field);
        logError(null, null, errorMessage, message);
        
        return new SqlException(null, message, errorMessage.sqlState, errorMessage.code);
    }
    
    
    /**
     * Returns an exception for a statement or feature the driver does not support.
     *
     * @param feature what was asked for, e.g. "CREATE TABLE"
     */
    public static PhoenixException unsupported(String feature) {
        return createError(null, null, NOT_SUPPORTED, feature);
    }
    
    
    /**
     * Wraps a throwable under the given code; its message fills the argument at index when that
     * argument is missing.
     */
    public static PhoenixException wrapError(Throwable throwable, int code, int index, Object[] args) {
        if (args != null && index >= 0 && index < args.length && args[index] == null) {
            args = args.clone();
            args[index] = throwable.getMessage();
        }
        Exception exception = (throwable instanceof Exception) ? (Exception)throwable : new Exception(throwable);
        return createError(null, exception, code, args);
    }
    
    
    /**
     * A schema map file of another format version. The code is negative (-9525), which tells the
     * caller to rebuild the map files.
     */
    public static PhoenixException versionMismatch(String file, int version, int expected) {
        return new SqlException(null, formatMessage(CONFIG_VERSION_MISMATCH, file, version, expected),
                lookupMessage(CONFIG_VERSION_MISMATCH).sqlState, -CONFIG_VERSION_MISMATCH);
    }
    
    
    /**
     * A request URL longer than the service accepts.
     */
    public PhoenixException urlTooLongError(int limit) {
        return createError(super.logBuilder, null, LIMIT_EXCEEDED, "request URL longer than " + limit + " characters");
    }
    
    
    public static PhoenixException uriSyntaxError(URISyntaxException exception) {
        // URISyntaxException reports index -1 when the error position is unknown. That case is
        // reported as a malformed URL rather than a syntax error at a position. Input and index
        // are the two message arguments.
        return createError(null, exception,
                (exception.getIndex() == -1 ? MALFORMED_URL : URI_SYNTAX_ERROR),
                exception.getInput(), exception.getIndex());
    }
    
    
    public static PhoenixException malformedUrlError(MalformedURLException exception, Object url) {
        // url must be non-null; its toString form is the only message argument.
        return createError(null, exception, MALFORMED_URL, url.toString());
    }
    
    
    public static PhoenixException ioError(IOException exception) {
        // With no arguments, buildMessage uses the exception's own message and starts the cause
        // chain at its cause.
        return createError(null, exception, GENERIC_IO_ERROR);
    }
    
    
    public static PhoenixException ioError(IOException exception, String message) {
        return createError(null, exception, GENERIC_IO_ERROR, message);
    }
    
    
    /**
     * Formats and logs like createError but creates no exception, for failures the caller handles
     * itself.
     */
    public static void reportError(
            AsyncLogBuilder logBuilder, Exception exception, int code, Object... params) {
        ErrorMessage errorMessage = lookupMessage(code);
        
        String message = buildMessage(exception, errorMessage, params);
        logError(logBuilder, exception, errorMessage, message);
    }
    

    /**
     * Returns a localized exception for the generic error message.
     * 
     * @param exception originating exception thrown
     * @param message exception message
     * @return throwable exception
     */
    public PhoenixException createError(Exception exception, String message) {
        // The message becomes the only argument of the GENERIC_ERROR template.
        return createError(exception, GENERIC_ERROR, message);
    }
    
    
    /**
     * Returns an exception for the specified error code, logging the
     * error together with the supplied context.
     * 
     * @param code internal error code to be looked up in the message list
     * @param context writes its details to the log builder
     * @param params formatting parameters
     * @return throwable exception
     */
    public PhoenixException contextError(int code, LogCallback context, Object... params) {
        // Logging happens only when a context is given, but the returned exception is the same
        // either way. reset clears fields left from an earlier entry before the code, state and
        // context fields are added.
        if (context != null && super.logBuilder.isLoggable(Level.CONFIG)) {
            super.logBuilder.reset();
            super.logBuilder.addField("error", code);
            super.logBuilder.addString("state", lookupMessage(code).sqlState);
            AsyncLogBuilder logBuilder = super.logBuilder;
            context.log(logBuilder, logBuilder.toString());
            super.logBuilder.logMessage(Level.CONFIG, formatMessage(code, params));
        }
        // The code must have a defined message, since its SQL state is looked up directly.
        return createError(null, formatMessage(code, params), lookupMessage(code).sqlState, code);
    }
    
    
    /**
     * Creates a localized SQL exception for an error at the network connection level.
     * 
     * @param exception originating Java I/O exception instance
     * @param host host name included in the error message
     * @param message error message to be logged
     * @param connect selects the connection timeout state instead of the general timeout state
     * @return SQL exception
     */
    public PhoenixException socketError(
            IOException exception, String host, String message, boolean connect) {
        // message is used only for logging. The returned exception carries the host, or an
        // unknown-host text, as its message.
        if (message == null) {
            message = exception.getMessage();
        }
        
        if (super.logBuilder.isLoggable(Level.CONFIG)) {
            super.logBuilder.begin(message);
            if (!Strings.isBlank(host)) {
                super.logBuilder.appendText(host);
            }
            super.logBuilder.logError(Level.CONFIG, "PhoenixError.socketIoException", exception);
        }
        
        // determine the specific error to be thrown and create the exception
        PhoenixException result = null;
        // HttpHostConnectException is a kind of ConnectException and therefore of SocketException.
        // Testing it first keeps refused connections out of the timeout branch below.
        if (exception instanceof HttpHostConnectException) {
            result = createError(exception, host, SQL_STATE_CONNECTION_FAILURE, CONNECTION_REFUSED);
        } else if (exception instanceof SocketTimeoutException
                || exception instanceof ConnectTimeoutException
                || exception instanceof SocketException) {
            // All socket-level failures share GENERIC_IO_ERROR. Only the SQL state tells a connect
            // timeout (HYT01) from a general one (HYT00).
            if (connect) {
                result = createError(exception, host, SQL_STATE_CONNECTION_TIMEOUT, GENERIC_IO_ERROR);
            } else {
                result = createError(exception, host, SQL_STATE_TIMEOUT, GENERIC_IO_ERROR);
            }
        } else if (exception instanceof UnknownHostException) {
            result = createError(
                exception, "Unknown host: " + host, SQL_STATE_GENERAL_ERROR, UNKNOWN_HOST);
        } else {
            // Any other I/O failure falls back to the general state, with the host as the message.
            result = createError(exception, host, SQL_STATE_GENERAL_ERROR, GENERIC_IO_ERROR);
        }
        
        return result;
    }
    
    
    /**
     * REST-level general error.
     * 
     * @param exception originating exception
     * @return exception
     */
    public PhoenixException createError(Exception exception) {
        return createError(exception, REST_GENERAL_ERROR);
    }
    

    /**
     * REST-level general error.
     * 
     * @param message message to report
     * @param method name of the REST call that failed
     * @return exception
     */
    public PhoenixException restError(String message, String method) {
        // message must be non-null, and method must be non-null whenever the message begins with
        // "Session expired".
        String sqlState = SQL_STATE_GENERAL_ERROR;
        int code = REST_GENERAL_ERROR;
        
        if (super.logBuilder.isLoggable(Level.CONFIG)) {
            super.logBuilder.begin(message);
            super.logBuilder.logMessage(Level.CONFIG, "PhoenixError.restGeneralError");
        }
        
        // if the request was expired, change the state for login vs other calls
        if (message.startsWith("Session expired")) {
            // An expired session during login yields 28000, invalid authorization. On any other
            // call it yields 08S01, connection failure. Both cases use SESSION_EXPIRED.
            sqlState = (method.equals("login")
                    ? SQL_STATE_INVALID_AUTHORIZATION
                    : SQL_STATE_CONNECTION_FAILURE);
            code = SESSION_EXPIRED;
        }
        
        return createError(null, message, sqlState, code);
    }
    
    
    public PhoenixException httpError(
            HttpRequestBase request, StatusLine status, String message) {
        // Clears earlier fields so the description holds only this request.
        super.logBuilder.reset();
        super.logBuilder.addString("method", request.getMethod());
        super.logBuilder.addString("uri", request.getURI().toASCIIString());
        super.logBuilder.addField("status", status.getStatusCode());
        super.logBuilder.addString("reason", status.getReasonPhrase());
        if (!Strings.isBlank(message)) {
            super.logBuilder.addString("message", message);
        }

        // The builder's text (method, URI, status, reason and optional message) becomes the
        // formatting argument of REST_GENERAL_ERROR.
        PhoenixException error = createError(REST_GENERAL_ERROR, super.logBuilder.toString());

        // log the partial request, now that we know which error code is being reported
        if (super.logBuilder.isLoggable(Level.CONFIG)) {
            super.logBuilder.logMessage(Level.CONFIG, "PhoenixError.restHttpError");
        } else {
            // Without CONFIG logging the fields are discarded here, so they do not carry into the
            // next entry written through this builder.
            super.logBuilder.reset();
        }
        
        return error;
    }
    
    
    /**
     * Create a new field-level error and log the data being parsed.
     * 
     * @param session metadata session
     * @param field field definition
     * @param exception optional exception raised while parsing
     * @param input input value that failed to parse
     * @return PhoenixException instance
     */
    public static PhoenixException fieldSyntaxError(
            AbstractSession session, ColumnDefinition field, Exception exception, String input) {
        // map the type to an error code and description
        String message = null;
        // session must be an AbstractDriverConnection, because every logging step below casts it.
        int code;
        // Numeric types report a type mismatch and temporal types an invalid value. Booleans and
        // all other types report a syntax error, and only booleans get an explanatory message. For
        // example, boolean input "yes" gives: Saw "yes", expected "true" or "false".
        switch (field.getTypeCode()) {
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                code = FIELD_TYPE_MISMATCH;
                break;
            case Types.BOOLEAN:
                code = SYNTAX_ERROR;
                // A ValueChoice type names its own two accepted spellings instead of true and
                // false.
                if (field.getType() instanceof ValueChoice) {
                    ValueChoice choice = (ValueChoice)field.getType();
                    message = "Saw \"" + input + "\", expected \"" + choice.getFirstValue()
                        + "\" or \"" + choice.getSecondValue() + '"';
                } else {
                    message = "Saw \"" + input + "\", expected \"true\" or \"false\"";
                }
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                code = INVALID_FIELD_VALUE;
                break;
            default:
                code = SYNTAX_ERROR;
        }
        
        // log the field name and value, and return the syntax exception
        ((AbstractDriverConnection)session).logBuilder.reset();
        ((AbstractDriverConnection)session).logBuilder.addString("field", field.getName());
        ((AbstractDriverConnection)session).logBuilder.addString("type", field.getTypeName());
        // Optional details are added only when present, so absent values leave no empty fields.
        if (input != null) {
            ((AbstractDriverConnection)session).logBuilder.addString("value", input);
        }
        if (message != null) {
            ((AbstractDriverConnection)session).logBuilder.addString("message", message);
        }
        if (exception != null) {
            ((AbstractDriverConnection)session).logBuilder.addString("exception", exception.getMessage());
        }
        
        // create the final exception log message using the field
        PhoenixException error = createError(
                ((AbstractDriverConnection)session).logBuilder, exception, code, 
                ((AbstractDriverConnection)session).logBuilder.toString());
        
        // log the request, now that we know which request failed
        if (((AbstractDriverConnection)session).logBuilder.isLoggable(Level.CONFIG)) {
            ((AbstractDriverConnection)session).logBuilder.logMessage(Level.CONFIG, "PhoenixError.fieldSyntaxError");
        } else {
            ((AbstractDriverConnection)session).logBuilder.reset();
        }
        return error;
    }
    
    
    /**
     * Returns a custom exception for a value out of range.
     * 
     * @param message exception message
     * @return throwable exception
     */
    public PhoenixException valueOutOfRange(String message) {
        // The exception is created through Catalog with this code's SQL state, so
        // VALUE_OUT_OF_RANGE must be defined in the loaded messages.
        int code = VALUE_OUT_OF_RANGE;
        if (super.logBuilder.isLoggable(Level.CONFIG)) {
            super.logBuilder.begin(message);
            super.logBuilder.logMessage(Level.CONFIG, "PhoenixError.valueOutOfRange");
        }
        return Catalog.createException(message, lookupMessage(code).sqlState, code);
    }
    
    
    /**
     * Returns a value out of range exception.
     *
     * @param value value that is out of range
     * @param range range the value should lie in
     * @return PhoenixException instance
     */
    public PhoenixException rangeError(Object value, Object range) {
        // Example: value 300 and range "0..255" give "Value 300 is beyond range 0..255".
        String message = "Value " + value + " is beyond range " + range;
        return valueOutOfRange(message);
    }
    
    
    /**
     * Creates an error listing, for each URI template, the set of key
     * fields that would satisfy the request on the table.
     *
     * @param table table the request was made on
     * @param keyFields URI templates whose placeholders name the key fields
     * @return exception describing the possible criteria
     */
    public PhoenixException noMatchingUri(
            Table table, QueryParam[] keyFields) {
        // Each template must contain at least one {...} pair; with none, start and end are -1 and
        // substring(0, -1) throws. An empty array leaves only the header sentence.
        int code = NO_MATCHING_URI;
        StringBuilder builder = new StringBuilder("");
        for (QueryParam keyField : keyFields) {
            if (builder.length() > 0) {
                builder.append(" or ");
            }
            builder.append(" (");
            
            // append the name inside each pair of braces
            int start = keyField.getTemplate().indexOf('{');
            int end = keyField.getTemplate().indexOf('}');
            // Lists each placeholder name in template order. For example,
            // "/orders/{id}/lines/{line}" adds " (id, line)", and a second template
            // "/orders/{ref}" then adds " or  (ref)".
            while (true) {
                builder.append(keyField.getTemplate().substring(start + 1, end));
                start = keyField.getTemplate().indexOf('{', end);
                end = keyField.getTemplate().indexOf('}', start);
                // Once no further brace opens, indexOf('}', -1) searches from 0, so end is
                // harmless at that point. The loop ends on the test of start alone.
                if (start == -1) {
                    builder.append(")");
                    break;
                }
                builder.append(", ");
            }
        }
        // The header goes in front only after the loop, because the loop tests builder.length() to
        // decide when to add " or ".
        builder.insert(0,
                "No URI could satisfy the request on table " + table.getSchemaName() + '.' + table.getName()
                + ". Supply one of the following sets of criteria:");
        String message = builder.toString();
        if (super.logBuilder.isLoggable(Level.CONFIG)) {
            super.logBuilder.begin(message).logMessage(Level.CONFIG, "ZephyrError.path");
        }
        return Catalog.createException(message, sqlStateOf(code), code);
    }
    
    
    
    
    
    /**
     * Locates a message by its error number, loading the messages first
     * if none are loaded yet.
     *
     * @param code integer value of the error number
     * @return the error message, or null if none is defined
     */
    static ErrorMessage lookupMessage(int code) {
        // Lazy initialization for static callers that run before any instance exists. Only the
        // shared bundles and 6097 are loaded, with no localized bundle. The emptiness test is
        // repeated under the lock inside initMessages.
        if (errorMessages.isEmpty()) {
            initMessages(null);
        }
        // Returns null for an undefined code.
        return errorMessages.get(code);
    }
    
    
    /**
     * Utility method to locate the SQL State code associated with a message.
     *
     * @param code message index number
     * @return extracted SQL State code portion of the locate message
     */
    protected String sqlStateOf(int code) {
        return lookupMessage(code).sqlState;
    }
    

    
    /**
     * Null when ConnectionContext.current() returns null; callers check before logging.
     */
    public static AsyncLogBuilder getLogger() {
        ConnectionContext context = ConnectionContext.current();
        return (context == null ? null : context.getLogBuilder());
    }
    
    
    public static String formatMessage(int code, Object... args) {
        ErrorMessage errorMessage = lookupMessage(code);
        
        // use the default format if the error is not defined
        if (errorMessage == null) {
            // Undefined codes fall back to the UNKNOWN_ERROR template, which must itself be
            // defined.
            errorMessage = lookupMessage(UNKNOWN_ERROR);
        }
        
        String message = buildMessage(null, errorMessage, args);
        return message;
    }
    
    
    static String buildMessage(
            Exception exception, ErrorMessage errorMessage, Object... args) {
        Throwable cause = exception;
        String message = errorMessage.template;
        
        // without arguments, use the exception message and report its causes
        if (exception != null) {
            // The exception's message stands in for missing arguments. Because its text then
            // already appears once, the cause chain starts at its cause. With explicit arguments
            // the chain starts at the exception itself.
            if (args == null || args.length == 0) {
                args = new String[]{exception.getMessage()};
                cause = exception.getCause();
            }
        }

        // append or substitute any arguments included 
        if (args != null) {
            String arg;
            boolean substituted = false;
            int i = 0;
            // "$$" marks take the arguments in order; surplus arguments are dropped and surplus
            // marks stay literal. Example: "Value $$ for $$" with 5 and "x" gives "Value 5 for x".
            int index = message.indexOf("$$");
            while (index > -1 && i < args.length) {
                // substitute single argument for EXISTING formatter, which may otherwise drop it
                substituted = true;
                // Null arguments become empty text; all others are trimmed.
                arg = (args[i] == null ? "" : args[i].toString().trim());
                message = message.substring(0, index) + arg + message.substring(index+2);
                
                // locate the NEXT formatter mark
                index = message.indexOf("$$", index + arg.length());
                ++i;
            }
            
            // apply the string formatter, if the parameterized value was not substituted
            if (!substituted) {
                // Templates without "$$" use String.format placeholders such as %s.
                message = String.format(message, args);
            }
            
            // if the message was not formatted, append any non-blank arguments
            if (message.equals(errorMessage.template)) {
                String text;
                for (int j = 0; j < args.length; ++j) {
                    text = (args[j] == null ? null : args[j].toString().trim());
                    if (!Strings.isBlank(text)) {
                        message = message.trim() + ' ' + text;
                    }
                }
            }
        }
        
        // append the chain of causes
        while (cause != null) {
            // Each cause adds a line such as "Caused by: java.net.ConnectException: Connection
            // refused". Causes with null or empty messages show only the class name.
            message = message.concat("\nCaused by: " + cause.getClass().getName());
            if (cause.getMessage() != null && !cause.getMessage().isEmpty()) {
                message = message.concat(": " + cause.getMessage());
            }
            cause = cause.getCause();
        }
        return message.trim();
    }
    
    
    /**
     * Logs the error code, SQL state, optional exception and message at
     * the CONFIG level, with the stack trace at the FINE level.
     * 
     * @param logBuilder Logging properties builder, or null for the current connection's
     * @param exception Optional exception object that was thrown
     * @param errorMessage error message definition with code and SQL state
     * @param message formatted message to log
     */
    private static void logError(
            AsyncLogBuilder logBuilder, Exception exception, ErrorMessage errorMessage, String message) {
        // log the error with the local phoenix logger, if none was provided
        if (logBuilder == null) {
            logBuilder = getLogger();
        }
        
        // if logging is enabled, format and log the error
        if (logBuilder != null && logBuilder.isLoggable(Level.CONFIG)) {
            // reset drops fields from any earlier entry, so this entry holds only the error's own
            // fields.
            logBuilder.reset();
            logBuilder.addField("code", errorMessage.code);
            logBuilder.addString("sqlState", errorMessage.sqlState);
            if (exception != null) {
                logBuilder.addString("exception", exception.getMessage());
                // log the stack trace in FINE mode
                if (logBuilder.isLoggable(Level.FINE)) {
                    // Frames are added as fields keyed "0", "1", and so on in stack order, and
                    // only when FINE is enabled.
                    StackTraceElement[] lines = exception.getStackTrace();
                    for (int i = 0; i < lines.length; ++i) {
                        logBuilder.addString(Integer.toString(i), lines[i].toString());
                    }
                }
            }
            logBuilder.logMessage(Level.CONFIG, message);
        }
    }
    
    
    /**
     * A message definition: the numeric code, its five-character SQL state, and a template using
     * "$$" marks or format placeholders.
     */
    static class ErrorMessage {
        private final int code;
        private final String sqlState;
        private final String template;
        
        
        ErrorMessage(int code, String message) {
            this.code = code;
            // Expects "SSSSS text": "08S01 Connection lost" gives state "08S01" and template
            // "Connection lost". registerMessages passes only values of this shape.
            this.sqlState = message.substring(0, 5);
            this.template = message.substring(6).trim();
        }
        
        
        ErrorMessage(int code, String sqlState, String template) {
            this.code = code;
            this.sqlState = sqlState;
            this.template = template;
        }
    }
}
