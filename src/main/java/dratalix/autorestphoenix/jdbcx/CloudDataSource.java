/*
 * Holds the configuration of a cloud JDBC data source and turns it into two serialized forms.
 * implAddProperties writes each setting into a JNDI Reference, and CloudDataSourceReferenceLoader
 * reads those same keys back. implGetPropertyNameValuePairs builds a single "key=value;key=value"
 * string. Both forms leave out stmtCallLimit, readAhead, fetchSize and refreshDirtyCache while
 * they hold their declared defaults. Many String setters turn null back into the field's default.
 * initializeLogging derives spy attributes from the log config file and an effective database name
 * before the base logging setup runs.
 */
package dratalix.autorestphoenix.jdbcx;

import java.net.URI;
import java.sql.SQLException;

import javax.naming.Reference;

import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.props.ConnectionProperties2;
import dratalix.autorestphoenix.jdbc.CloudConnection;
import dratalix.jdbcx.autorestbase.BaseDataSource;

public abstract class CloudDataSource
extends BaseDataSource
{
  private static final long serialVersionUID = -9064459575257975266L;
  private static String revision = "$Revision: #11 $";
  /**
   * A limit of 0 is the initial value and is never serialized, so a data source rebuilt by the
   * loader from a Reference without "stmtcalllimit" keeps 0.
   */
  int stmtCallLimit = 0;
  
  @Override
  protected void initializeLogging()
  {
    // The effective name is computed here rather than read from getDatabaseName, because a data
    // source with no database name still needs a name for its log settings.
    String dbName = getActualDatabaseName();
    String logSettings = CloudConnection.buildLogSettings(this.logConfigFile, dbName);
    // Log settings are applied only when buildLogSettings returned something and no spy attributes
    // were set explicitly, so an explicit setSpyAttributes call takes precedence over the config
    // file.
    if ((logSettings != null) && (getSpyAttributes() == null)) {
      setSpyAttributes(logSettings);
    }
    // Spy attributes are assigned before this call so that they are already in place when the base
    // setup runs.
    super.initializeLogging();
  }
  
  protected String getActualDatabaseName()
  {
    String actualDatabaseName = getDatabaseName();
    String userName = getUser();
    // The configured database name is passed first and a user-derived fallback second. The
    // fallback is the literal "none" when the user is empty, otherwise the user name converted by
    // toJavaIdentifier.
    String retVal = CloudConnection.firstNonEmpty(actualDatabaseName, 
      Strings.isEmpty(userName) ? "none" : CloudConnection.toJavaIdentifier(userName));
    return retVal;
  }
  
  public void setStmtCallLimit(int stmtCallLimit)
  {
    this.stmtCallLimit = stmtCallLimit;
  }
  
  public int getStmtCallLimit()
  {
    return this.stmtCallLimit;
  }
  
  public void setFetchSize(int fetchSize)
  {
    this.fetchSize = fetchSize;
  }
  
  public int getFetchSize()
  {
    return this.fetchSize;
  }
  
  public int getRefreshDirtyCache()
  {
    return this.refreshDirtyCache;
  }
  
  // Only the current value is accepted; changing it is rejected.
  public void setRefreshDirtyCache(int refreshDirtyCache)
  {
    // Passing the current value, initially 1, returns without effect, so generic bean
    // configuration that re-applies the default does not fail.
    if (this.refreshDirtyCache != refreshDirtyCache) {
      throw new UnsupportedOperationException("setRefreshDirtyCache(int) currently not supported");
    }
  }
  
  /**
   * Defaults to "ErrorAlways", and the setter restores that value when given null.
   */
  String stmtCallLimitBehavior = "ErrorAlways";
  
  public void setStmtCallLimitBehavior(String stmtCallLimitBehavior)
  {
    if (stmtCallLimitBehavior == null) {
      this.stmtCallLimitBehavior = "ErrorAlways";
    } else {
      this.stmtCallLimitBehavior = stmtCallLimitBehavior;
    }
  }
  
  public String getStmtCallLimitBehavior()
  {
    return this.stmtCallLimitBehavior;
  }
  
  /**
   * Starts as null, which append skips in the name/value string, even though the setter maps a
   * null argument to ConnectionProperties2.defaultAuthenticationMethod.
   */
  String authenticationMethod = null;
  
  public String getAuthenticationMethod()
  {
    return this.authenticationMethod;
  }
  
  public void setAuthenticationMethod(String authenticationMethod)
  {
    if (authenticationMethod == null) {
      this.authenticationMethod = ConnectionProperties2.defaultAuthenticationMethod;
    } else {
      this.authenticationMethod = authenticationMethod;
    }
  }
  
  boolean readOnly;
  
  public boolean getReadOnly()
  {
    return this.readOnly;
  }
  
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }
  
  int readAhead = 0;
  
  public int getReadAhead()
  {
    return this.readAhead;
  }
  
  public void setReadAhead(int readAhead)
  {
    this.readAhead = readAhead;
  }
  
  String configOptions = "";
  
  public String getConfigOptions()
  {
    return this.configOptions;
  }
  
  public void setConfigOptions(String configOptions)
  {
    if (configOptions == null) {
      this.configOptions = "";
    } else {
      this.configOptions = configOptions;
    }
  }
  
  /**
   * A Reference may carry this value under "createmap" or the older "createdb" key; the loader
   * prefers "createmap".
   */
  String createMap = "NotExist";
  
  public String getCreateMap()
  {
    return this.createMap;
  }
  
  public void setCreateMap(String createMap)
  {
    if (createMap == null) {
      this.createMap = "NotExist";
    } else {
      this.createMap = createMap;
    }
  }
  
  /**
   * These defaults must stay equal to the constants tested in implAddProperties and
   * implGetPropertyNameValuePairs. Otherwise a default value would be serialized, or a changed
   * value would be dropped.
   */
  int fetchSize = 100;
  int refreshDirtyCache = 1;
  String transactionMode = "NoTransactions";
  
  public String getTransactionMode()
  {
    return this.transactionMode;
  }
  
  public void setTransactionMode(String transactionMode)
  {
    if (transactionMode == null) {
      this.transactionMode = "NoTransactions";
    } else {
      this.transactionMode = transactionMode;
    }
  }
  
  /**
   * Passed to CloudConnection.buildLogSettings in initializeLogging, and the setter resets it to
   * this file name on null.
   */
  String logConfigFile = "ddlogging.properties";
  
  public String getLogConfigFile()
  {
    return this.logConfigFile;
  }
  
  public void setLogConfigFile(String logConfigFile)
  {
    if (logConfigFile == null) {
      this.logConfigFile = "ddlogging.properties";
    } else {
      this.logConfigFile = logConfigFile;
    }
  }
  
  /**
   * The loader reads this value from the "resultmemorysize" key; -1 is the initial value.
   */
  int resultMemorySize = -1;
  
  public int getResultMemorySize()
  {
    return this.resultMemorySize;
  }
  
  public void setResultMemorySize(int resultMemorySize)
  {
    this.resultMemorySize = resultMemorySize;
  }
  
  String schemaMap = "";
  
  public void setSchemaMap(String schemaMap)
  {
    if (schemaMap == null) {
      this.schemaMap = "";
    } else {
      this.schemaMap = schemaMap;
    }
  }
  
  public String getSchemaMap()
  {
    return this.schemaMap;
  }
  
  /**
   * An alias for the schema map: both property names read and write the same field, which the
   * loader also fills from "schemadefinition".
   */
  public String getSchemaDefinition()
  {
    return getSchemaMap();
  }
  
  public void setSchemaDefinition(String schemaDefinition)
  {
    setSchemaMap(schemaDefinition);
  }
  
  String debugRecord;
  String debugPlayback;
  /**
   * Unlike most String setters here, the four setters for these fields store null as given. A null
   * value is then skipped by append in the name/value string.
   */
  String decimalRoundingMethod = "round";
  String stringTruncationMethod = "truncate";
  String binaryTruncationMethod = "keep";
  String timeLiteralDefaultTimezone = "local";
  
  public void setDecimalRoundingMethod(String decimalRoundingMethod)
  {
    this.decimalRoundingMethod = decimalRoundingMethod;
  }
  
  public String getDecimalRoundingMethod()
  {
    return this.decimalRoundingMethod;
  }
  
  public void setStringTruncationMethod(String stringTruncationMethod)
  {
    this.stringTruncationMethod = stringTruncationMethod;
  }
  
  public String getStringTruncationMethod()
  {
    return this.stringTruncationMethod;
  }
  
  public void setBinaryTruncationMethod(String binaryTruncationMethod)
  {
    this.binaryTruncationMethod = binaryTruncationMethod;
  }
  
  public String getBinaryTruncationMethod()
  {
    return this.binaryTruncationMethod;
  }
  
  public void setTimeLiteralDefaultTimezone(String timeLiteralDefaultTimezone)
  {
    this.timeLiteralDefaultTimezone = timeLiteralDefaultTimezone;
  }
  
  public String getTimeLiteralDefaultTimezone()
  {
    return this.timeLiteralDefaultTimezone;
  }
  
  public void setDebugRecord(String debugRecord)
  {
    this.debugRecord = debugRecord;
  }
  
  public String getDebugRecord()
  {
    return this.debugRecord;
  }
  
  public void setDebugPlayback(String debugPlayback)
  {
    this.debugPlayback = debugPlayback;
  }
  
  public String getDebugPlayback()
  {
    return this.debugPlayback;
  }
  
  @Override
  protected void implAddProperties(Reference ref)
  {
    // The serialized keys must match the keys in CloudDataSourceReferenceLoader character for
    // character, including the camel-case ones further down. A key that is renamed here but not
    // there is silently lost on reload.
    if (this.stmtCallLimit != 0) {
      upsertReference(ref, "stmtcalllimit", Integer.toString(this.stmtCallLimit));
    }
    upsertReference(ref, "stmtcalllimitbehavior", this.stmtCallLimitBehavior);
    upsertReference(ref, "authenticationmethod", this.authenticationMethod);
    // The boolean is always written, so a reloaded data source gets false explicitly rather than
    // through the field's default.
    upsertReference(ref, "readonly", new Boolean(this.readOnly).toString());
    upsertReference(ref, "configoptions", this.configOptions);
    upsertReference(ref, "createmap", this.createMap);
    if (this.readAhead != 0) {
      upsertReference(ref, "readahead", Integer.toString(this.readAhead));
    }
    if (this.fetchSize != 100) {
      upsertReference(ref, "fetchsize", Integer.toString(this.fetchSize));
    }
    if (this.refreshDirtyCache != 1) {
      upsertReference(ref, "refreshdirtycache", Integer.toString(this.refreshDirtyCache));
    }
    upsertReference(ref, "transactionmode", this.transactionMode);
    upsertReference(ref, "logconfigfile", this.logConfigFile);
    upsertReference(ref, "schemamap", this.schemaMap);
    upsertReference(ref, "debugrecord", this.debugRecord);
    upsertReference(ref, "debugplayback", this.debugPlayback);
    upsertReference(ref, "decimalRoundingMethod", this.decimalRoundingMethod);
    upsertReference(ref, "stringTruncationMethod", this.stringTruncationMethod);
    upsertReference(ref, "binaryTruncationMethod", this.binaryTruncationMethod);
    upsertReference(ref, "timeLiteralDefaultTimezone", this.timeLiteralDefaultTimezone);
  }
  
  @Override
  protected String implGetPropertyNameValuePairs()
    throws SQLException
  {
    StringBuilder builder = new StringBuilder();
    // The key order and skip rules here are the same as in implAddProperties. For example,
    // fetchSize 100 with readOnly false yields "...;readonly=false;..." with no fetchsize entry.
    if (this.stmtCallLimit != 0) {
      append(builder, "stmtcalllimit", this.stmtCallLimit);
    }
    append(builder, "stmtcalllimitbehavior", this.stmtCallLimitBehavior);
    append(builder, "authenticationmethod", this.authenticationMethod);
    append(builder, "readonly", this.readOnly);
    append(builder, "configoptions", this.configOptions);
    append(builder, "createmap", this.createMap);
    if (this.readAhead != 0) {
      append(builder, "readahead", this.readAhead);
    }
    if (this.fetchSize != 100) {
      append(builder, "fetchsize", this.fetchSize);
    }
    if (this.refreshDirtyCache != 1) {
      append(builder, "refreshdirtycache", this.refreshDirtyCache);
    }
    append(builder, "transactionmode", this.transactionMode);
    append(builder, "logconfigfile", this.logConfigFile);
    append(builder, "schemamap", this.schemaMap);
    append(builder, "debugrecord", this.debugRecord);
    append(builder, "debugplayback", this.debugPlayback);
    append(builder, "decimalRoundingMethod", this.decimalRoundingMethod);
    append(builder, "stringTruncationMethod", this.stringTruncationMethod);
    append(builder, "binaryTruncationMethod", this.binaryTruncationMethod);
    append(builder, "timeLiteralDefaultTimezone", this.timeLiteralDefaultTimezone);
    return builder.toString();
  }
  
  // Appends "key=value", separated by ';'; null values are skipped.
  protected static void append(StringBuilder builder, String key, String value)
  {
    if (value == null) {
      return;
    }
    // A separator goes before every pair except the first, so no string ever starts or ends with
    // ';'.
    if (builder.length() > 0) {
      builder.append(';');
    }
    builder.append(key).append('=').append(value);
  }
  
  protected static void append(StringBuilder builder, String key, long value)
  {
    append(builder, key, Long.toString(value));
  }
  
  protected static void append(StringBuilder builder, String key, boolean value)
  {
    append(builder, key, Boolean.toString(value));
  }
  
  /**
   * The URI must be non-null, because toString is called before the null check in the String
   * overload.
   */
  protected static void append(StringBuilder builder, String key, URI value)
  {
    append(builder, key, value.toString());
  }
}
