/*
 * Rebuilds a CloudDataSource from a JNDI Reference by reading the keys that
 * CloudDataSource.implAddProperties writes. Each key is optional, and an absent key leaves that
 * field at whatever value the data source already holds.
 */
package dratalix.autorestphoenix.jdbcx;

import javax.naming.RefAddr;
import javax.naming.Reference;

import dratalix.jdbcx.autorestbase.BaseDataSource;
import dratalix.jdbcx.autorestbase.DataSourceReferenceLoader;

public class CloudDataSourceReferenceLoader
extends DataSourceReferenceLoader
{
  static String revision = "$Revision: #4 $";
  
  @Override
  protected void implLoadProperties(Reference ref, BaseDataSource base)
  {
    // The cast throws ClassCastException if the base loader passes any other data source type.
    CloudDataSource ds = (CloudDataSource)base;
    
    RefAddr stmtCallLimitRefAddr = null;
    if ((stmtCallLimitRefAddr = ref.get("stmtcalllimit")) != null) {
      // The content must be a String holding a decimal integer. Integer.parseInt throws
      // NumberFormatException otherwise, for example for "" or "12a", and stops loading the
      // remaining keys.
      ds.stmtCallLimit = Integer.parseInt((String)stmtCallLimitRefAddr.getContent());
    }
    RefAddr stmtCallLimitBehaviorRefAddr = null;
    if ((stmtCallLimitBehaviorRefAddr = ref.get("stmtcalllimitbehavior")) != null) {
      // Most fields are assigned directly, which bypasses the setters' mapping of null to a
      // default, so null content is stored as null.
      ds.stmtCallLimitBehavior = ((String)stmtCallLimitBehaviorRefAddr.getContent());
    }
    RefAddr authenticationMethodRefAddr = null;
    if ((authenticationMethodRefAddr = ref.get("authenticationmethod")) != null) {
      ds.authenticationMethod = ((String)authenticationMethodRefAddr.getContent());
    }
    RefAddr readOnlyRefAddr = null;
    if ((readOnlyRefAddr = ref.get("readonly")) != null) {
      // Boolean.parseBoolean yields true only for "true" in any letter case; anything else,
      // including null, yields false.
      ds.readOnly = Boolean.parseBoolean((String)readOnlyRefAddr.getContent());
    }
    RefAddr configOptionsRefAddr = null;
    if ((configOptionsRefAddr = ref.get("configoptions")) != null) {
      // Unlike its neighbours, this key goes through the setter, so null content becomes "" rather
      // than null.
      ds.setConfigOptions((String)configOptionsRefAddr.getContent());
    }
    // "createdb" is read only when "createmap" is absent
    RefAddr createDbRefAddr = null;
    if ((createDbRefAddr = ref.get("createmap")) != null) {
      ds.createMap = ((String)createDbRefAddr.getContent());
    } else if ((createDbRefAddr = ref.get("createdb")) != null) {
      ds.createMap = ((String)createDbRefAddr.getContent());
    }
    RefAddr fetchSizeRefAddr = null;
    if ((fetchSizeRefAddr = ref.get("fetchsize")) != null) {
      ds.fetchSize = Integer.parseInt((String)fetchSizeRefAddr.getContent());
    }
    RefAddr refreshDirtyCacheRefAddr = null;
    if ((refreshDirtyCacheRefAddr = ref.get("refreshdirtycache")) != null) {
      ds.refreshDirtyCache = Integer.parseInt((String)refreshDirtyCacheRefAddr.getContent());
    }
    RefAddr transactionModeRefAddr = null;
    if ((transactionModeRefAddr = ref.get("transactionmode")) != null) {
      ds.transactionMode = ((String)transactionModeRefAddr.getContent());
    }
    RefAddr logConfigFileRefAddr = null;
    if ((logConfigFileRefAddr = ref.get("logconfigfile")) != null) {
      ds.logConfigFile = ((String)logConfigFileRefAddr.getContent());
    }
    RefAddr resultMemorySizeRefAddr = null;
    if ((resultMemorySizeRefAddr = ref.get("resultmemorysize")) != null) {
      // This key is read here but is not written by CloudDataSource.implAddProperties.
      ds.resultMemorySize = Integer.parseInt((String)resultMemorySizeRefAddr.getContent());
    }
    // "schemadefinition" is read only when "schemamap" is absent
    RefAddr schemaMapRefAddr = null;
    if ((schemaMapRefAddr = ref.get("schemamap")) != null) {
      ds.schemaMap = ((String)schemaMapRefAddr.getContent());
    } else if ((schemaMapRefAddr = ref.get("schemadefinition")) != null) {
      ds.schemaMap = ((String)schemaMapRefAddr.getContent());
    }
    RefAddr readAheadRefAddr = null;
    if ((readAheadRefAddr = ref.get("readahead")) != null) {
      ds.readAhead = Integer.parseInt((String)readAheadRefAddr.getContent());
    }
    RefAddr debugRecordRefAddr = null;
    if ((debugRecordRefAddr = ref.get("debugrecord")) != null) {
      ds.debugRecord = ((String)debugRecordRefAddr.getContent());
    }
    RefAddr debugPlaybackRefAddr = null;
    if ((debugPlaybackRefAddr = ref.get("debugplayback")) != null) {
      ds.debugPlayback = ((String)debugPlaybackRefAddr.getContent());
    }
    RefAddr decimalRoundingMethodRefAddr = null;
    // The camel-case spelling of this key and the three below must match the keys written in
    // implAddProperties exactly, because Reference lookups compare the type string as given.
    if ((decimalRoundingMethodRefAddr = ref.get("decimalRoundingMethod")) != null) {
      ds.decimalRoundingMethod = ((String)decimalRoundingMethodRefAddr.getContent());
    }
    RefAddr stringTruncationMethodRefAddr = null;
    if ((stringTruncationMethodRefAddr = ref.get("stringTruncationMethod")) != null) {
      ds.stringTruncationMethod = ((String)stringTruncationMethodRefAddr.getContent());
    }
    RefAddr binaryTruncationMethodRefAddr = null;
    if ((binaryTruncationMethodRefAddr = ref.get("binaryTruncationMethod")) != null) {
      ds.binaryTruncationMethod = ((String)binaryTruncationMethodRefAddr.getContent());
    }
    RefAddr timeLiteralDefaultTimezoneRefAddr = null;
    if ((timeLiteralDefaultTimezoneRefAddr = ref.get("timeLiteralDefaultTimezone")) != null) {
      ds.timeLiteralDefaultTimezone = ((String)timeLiteralDefaultTimezoneRefAddr.getContent());
    }
  }
}
