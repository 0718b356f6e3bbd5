/*
 * Registers the REST-specific AutoREST settings (configuration URI, sample URI, keyword-conflict
 * suffix, table and the integration-name switch) in a shared instance, and groups property names
 * into named categories. AutoRESTSession reads config, sample and table through the keys declared
 * here, and SampleUriValidator checks the sample value.
 */
package dratalix.jdbc.autorest.adapter;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import dratalix.autorestphoenix.api.props.ValueNormalizer;
import dratalix.jdbc.pxrest.adapter.RestAdapterProperties;

public class LocalSettings
  extends RestAdapterProperties
{
  public static final String KEYWORD_CONFLICT_SUFFIX_KEY = "keywordconflictsuffix";
  public static final String UNDERSCORE = "_";
  /**
   * Upper bound of the keywordconflictsuffix registration, whose lower bound is 1 and whose
   * default is "_".
   */
  public static final int KEYWORD_CONFLICT_MAX = 5;
  public static final String CONFIG_KEY = "config";
  public static final String TABLE_KEY = "table";
  public static final String SAMPLE_KEY = "sample";
  public static final String USE_INTEGRATION_NAMES_KEY = "useintegrationnames";
  public static final boolean USE_INTEGRATION_NAMES_DEFAULT2 = true;
  public static final LocalSettings INSTANCE = new LocalSettings();
  
  private LocalSettings()
  {
    // Uses the same message base name as AutoRESTProperties.
    super("dratalix.jdbc.autorest.AutoRESTLocal");
    // config has no default; when it stays unset on a JDBC connection, AutoRESTSession.openSession
    // falls back to USER.rest.
    getRegistry().register("config|REST", true, true, true, (URI)null, (ValueNormalizer)null);
    // The sample value is checked by SampleUriValidator, which raises error 9503 on a URI syntax
    // error.
    getRegistry().register("sample|SURI", true, true, true, (String)null, new SampleUriValidator());
    getRegistry().register("keywordconflictsuffix|KCS", true, true, false, "_", 1, 5, null);
    getRegistry().register("table|TBL", false, true, false, (String)null, (ValueNormalizer)null);
    getRegistry().register("useintegrationnames|UIN", true, true, false, Boolean.valueOf(true), null);
  }
  
  /**
   * Returns a new LinkedHashMap on each call, so categories keep their insertion order:
   * Connection, Security, Proxy, Performance, REST Settings, Schema, Diagnostics. Names mix
   * literals with AutoRESTProperties constants.
   */
  @Override
  public Map<String, String[]> getAliases()
  {
    Map<String, String[]> categories = new LinkedHashMap();
    
    String[] USER_AUTH = {
      "databasename", 
      "authenticationmethod", AutoRESTProperties.SECURITY_TOKEN, 
      "authheader", "authparam", "clientid", AutoRESTProperties.CLIENT_SECRET, 
      AutoRESTProperties.ACCESS_TOKEN, AutoRESTProperties.REFRESH_TOKEN, 
      AutoRESTProperties.SCOPE, AutoRESTProperties.OAUTH_CODE };
    
    String[] SECURITY = {
      "encryptionmethod", "cryptoprotocolversion", "keypassword", 
      "keystore", "keystorepassword", "truststore", "truststorepassword" };
    
    String[] PROXY = {
      "proxyhost", 
      "proxyport", "proxyuser", 
      "proxypassword" };
    
    String[] PERFORMANCE = {
      "transactionmode", "readonly", AutoRESTProperties.READ_AHEAD, AutoRESTProperties.WS_FETCH_SIZE, AutoRESTProperties.WS_POOL_SIZE, AutoRESTProperties.WS_RETRY_COUNT, 
      AutoRESTProperties.WS_TIMEOUT, "logintimeout", 
      "fetchsize", AutoRESTProperties.CREATE_MAP, "schemamap", AutoRESTProperties.REFRESH_SCHEMA, 
      "refreshdirtycache", "stmtcalllimit", 
      "stmtcalllimitbehavior" };
    
    // Holds every key registered in this class except useintegrationnames, which is listed under
    // Schema.
    String[] REST = {
      "config", "sample", "table", "threshold", "schemaformat", 
      "keywordconflictsuffix", "prettyprint" };
    
    String[] SCHEMA = {
      "binarytruncationmethod", 
      "stringtruncationmethod", "decimalroundingmethod", 
      "defaultvarcharsize", "minvarcharsize", "maxvarcharsize", 
      "defaultbinarysize", "minbinarysize", "maxbinarysize", 
      "identifiercase", "specialcharbehavior", 
      "uppercaseidentifiers", USE_INTEGRATION_NAMES_KEY, "timeliteraldefaulttimezone", 
      "usetztypes" };
    
    String[] DIAGNOSTICS = {
      "debugrecord", "debugplayback", 
      "logconfigfile", "persistmetamap", 
      "recordrestevents" };
    
    categories.put("Connection", USER_AUTH);
    categories.put("Security", SECURITY);
    categories.put("Proxy", PROXY);
    categories.put("Performance", PERFORMANCE);
    categories.put("REST Settings", REST);
    categories.put("Schema", SCHEMA);
    categories.put("Diagnostics", DIAGNOSTICS);
    
    return categories;
  }
}
