/*
 * Opens a database whose schema comes from a registered dialect and keeps the metadata built for
 * it. A static, case-insensitive registry maps driver names to a dialect, property descriptors,
 * handler and query classes and a properties resource loaded beside a class named from the driver
 * name, and every lookup locks the registry. open works out the create mode, removes or writes the
 * config file under the userDir prefix, loads the config and checks that the incoming options
 * match the stored ones. It then starts a session and builds the meta map, reading or writing a
 * cached .native file. The first open that succeeds sets created and fixes currentTable and
 * createMode, and later opens are checked against them. diffSchemas and diffColumns compare a
 * previous schema source with a rebuilt one, field by field.
 */
package dratalix.autorestphoenix.api.metadata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.Catalog;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.ResultFormatter;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.auth.PropertySource;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.ImmutableOrderedProperties;
import dratalix.autorestphoenix.api.io.CompoundValue;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.props.ConnectionProperties2;
import dratalix.autorestphoenix.api.props.PropertySet;
import dratalix.autorestphoenix.api.schematool.MappedSchema;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.zephyr.AbstractZephyrHandler;
import dratalix.autorestphoenix.api.zephyr.RecordFormatter;
import dratalix.autorestphoenix.jdbc.CloudConnection;
import dratalix.autorestphoenix.sql.ConnectionManager;
import dratalix.autorestphoenix.sql.ObjectName;
import dratalix.autorestphoenix.sql.SqlException;
import dratalix.autorestphoenix.sql.lib.FileAccess;
import dratalix.autorestphoenix.sql.persist.PersistSettings;
import dratalix.autorestutil.PropertiesLoader;
import dratalix.jdbc.autorestbase.BaseDriver;

public class MetaDatabase extends MetadataItem implements PropertySource
{
  static String   revision = "$Revision: #15 $";

  /**
   * Meta map built by loadMetadataInternal; it is null until the first build, and getProperties
   * returns null until then.
   */
  Context metaMap;
  /**
   * Read by position in getTableAt, and getTableCount returns its length.
   */
  MetaUser[] tables;
  final HashMap<String, TargetTable> elementsByName = new HashMap<String, TargetTable>();
  /**
   * Keyed by user name; getTable and getSchemaName look names up here, and open fails with error
   * 9037 when the cloud user has no entry.
   */
  final HashMap<String, MetaUser> tablesByName = new HashMap<String, MetaUser>();


  /**
   * Taken from the driver in the constructor; when it is non-null, open sets usesCloudMap even if
   * the adapter's dialect is not a cloud driver.
   */
  protected final ResultFormatter metaSchema;

  /**
   * Set on the first open; when true, loadConfig gets the cloud user as schema user, and later
   * opens may use a different user than the first.
   */
  private boolean usesCloudMap;

  /**
   * User table stored by the first open; on later opens its name must match the new cloud user,
   * ignoring case, unless usesCloudMap is set.
   */
  private MetaUser currentTable;

  /**
   * Replaced by each open; checkDeletable, getSchemaName, rebuildMap and loadSchema all work
   * through the session stored last.
   */
  private ConnectionManager session;

  private final String dbName;

  public final PhoenixErrors exceptions;

  public boolean isCloudDriver()
  {
    return driver.isCloudDriver();
  }

  public MetaDatabase(String drivername, String dbName, String userName)
  {
    // The logger name ends with dbName, so each database gets its own logger.
    this.log = new AsyncLogBuilder(Logger.getLogger("datadirect.cloud.sql." + dbName));
    exceptions = new PhoenixErrors(null, log);

    this.dbName = dbName;
    userDir = userName;
    // For example, userName "sales" gives the config file "sales.config"; the cleanup and .native
    // file names use the same prefix.
    configFile = userDir + ".config";
    driverInfo = null;
    // drivername must already be registered, because lookupDriver returns null for an unknown name
    // and the next line dereferences the result.
    driver = lookupDriver(drivername);
    metaSchema = driver.getFormatter();
  }

  public ResultFormatter getSchema()
  {
    return this.metaSchema;
  }

  final AsyncLogBuilder log;
  
  final AsyncLogBuilder getLog()
  {
    return this.log;
  }

  JdbcDialect driver;

  public JdbcDialect getDriver()
  {
    return driver;
  }

  /**
   * prefix of the config, map and cache file names of this database
   */
  final String userDir;

  final String    configFile;
  /**
   * Its type name, session options, config options, name and schema views drive open,
   * checkSettings and loadMetadataInternal, so it must be set before they run.
   */
  MetaMapInfo adapter;
  public MapDatabase driverInfo;

  public String getName4()
  {
    return userDir;
  }

  /**
   * One registry entry holding everything register was given, plus the driver class and properties
   * resolved from the name.
   */
  private static class DriverEntry
  {
    private DriverEntry(String name, JdbcDialect driver,
        ConnectionProperties2 config, PropertySet options,
        Class<? extends AbstractZephyrHandler> handlerClass,
        Class<? extends RecordFormatter> queryClass)
    {
      // The class name is built from the registered name, so "Foo" must resolve to
      // dratalix.jdbc.foo.FooDriver, with foo.properties loaded next to that class.
      final String tmp = "dratalix.jdbc."
          + name.toLowerCase()
          + '.'
          + name
          + "Driver";

      try
      {
        this.driver = driver;
        this.config = config;
        this.options = options;
        this.handlerClass = handlerClass;
        this.queryClass = queryClass;

        // A missing class turns into error 9970 with the class name it tried.
        driverClass = (Class<? extends BaseDriver>) Class.forName(tmp);

        // Properties already cached under this name are reused and removed from the cache, because
        // the entry now holds them; otherwise the properties resource is loaded relative to the
        // driver class.
        ImmutableOrderedProperties core = driverCache.get(name);
        
        if (core == null)
        {
          core = new ImmutableOrderedProperties(new PropertiesLoader(driverClass, name.toLowerCase() + ".properties"));
        }
        else
        {
          driverCache.remove(name);
        }

        this.core = core;
        // "????" stands in when the properties have no buildid, the same value lookupBuildId
        // returns for unknown names.
        this.buildId = core.getString("buildid", "????");
      }
      catch (ClassNotFoundException e)
      {
        throw PhoenixErrors.createError(null, e, 9970, new Object[]{tmp});
      }
      catch (Exception e)
      {
        // Any other failure, such as an unreadable properties resource, becomes SqlException HY000
        // 6013, and no entry is built.
        throw new SqlException(e, e.getMessage(), "HY000", 6013);
      }
    }

    private final Class<? extends BaseDriver> driverClass;
    private final JdbcDialect driver;
    private final ConnectionProperties2 config;
    private final PropertySet options;
    private final Class<? extends AbstractZephyrHandler> handlerClass;
    private final Class<? extends RecordFormatter> queryClass;
    private final ImmutableOrderedProperties core;
    private final String buildId;
  }

  /**
   * Keys compare without case, so "Foo" and "foo" share one entry, and listNames returns keys in
   * that order.
   */
  private static final Map<String, DriverEntry> registry = new TreeMap<String, DriverEntry>(String.CASE_INSENSITIVE_ORDER);
  private static final Map<String, ImmutableOrderedProperties> driverCache = new TreeMap<String, ImmutableOrderedProperties>(String.CASE_INSENSITIVE_ORDER);

  /**
   * The first registration of a name wins, and later calls with the same name in any case are
   * ignored. If DriverEntry throws, nothing is stored and the exception reaches the caller.
   */
  public static synchronized void register(String name, JdbcDialect driver,
      ConnectionProperties2 config, PropertySet options,
      Class<? extends AbstractZephyrHandler> handlerClass, Class<? extends RecordFormatter> queryClass)
  {
    synchronized (registry)
    {
      if (registry.get(name) == null)
      {
        final DriverEntry entry = new DriverEntry(name, driver, config, options,
            handlerClass, queryClass);
        registry.put(name, entry);
      }
    }
  }

  /**
   * Returns null for a name that was never registered.
   */
  public static JdbcDialect lookupDriver(String name)
  {
    synchronized (registry)
    {
      final DriverEntry entry = registry.get(name);
      return entry == null ? null : entry.driver;
    }
  }

  public static ConnectionProperties2 lookupConfig(String name)
  {
    synchronized (registry)
    {
      final DriverEntry entry = registry.get(name);
      return entry == null ? null : entry.config;
    }
  }

  public static PropertySet lookupOptions(String name)
  {
    synchronized (registry)
    {
      final DriverEntry entry = registry.get(name);
      return entry == null ? null : entry.options;
    }
  }

  public static Class<? extends AbstractZephyrHandler> lookupHandlerClass(String name)
  {
    synchronized (registry)
    {
      final DriverEntry entry = registry.get(name);
      return entry == null ? null : entry.handlerClass;
    }
  }

  public static Class<? extends RecordFormatter> lookupQueryClass(String name)
  {
    synchronized (registry)
    {
      final DriverEntry entry = registry.get(name);
      return entry == null ? null : entry.queryClass;
    }
  }

  /**
   * For an unregistered name it uses the cache, or else loads the properties from the class named
   * after the driver; that loaded result is returned but not stored, so the next call loads it
   * again.
   */
  public static ImmutableOrderedProperties lookupCoreDriver(String name)
  {
    synchronized (registry)
    {
      final DriverEntry entry = registry.get(name);
      
      if (entry == null)
      {
        ImmutableOrderedProperties core = driverCache.get(name);
        
        if (core == null)
        {
          try
          {
            Class<?> c = Class.forName("dratalix.jdbc." + name.toLowerCase() + '.' + name + "Driver");
            core = new ImmutableOrderedProperties(new PropertiesLoader(c, name.toLowerCase() + ".properties"));
          }
          catch (Exception e)
          {
            throw new SqlException(e, e.getMessage(), "HY000", 6013);
          }
        }
        
        return core;
      }
      
      return entry.core;
    }
  }

  /**
   * Unregistered names give "????" instead of null.
   */
  public static String lookupBuildId(String name)
  {
    synchronized (registry)
    {
      final DriverEntry entry = registry.get(name);
      return entry == null ? "????" : entry.buildId;
    }
  }

  /**
   * The registry lock is released before the fallback Class.forName, so loading a class never
   * holds it.
   */
  public static Class<? extends BaseDriver> lookupDriverClass(String name)
      throws PhoenixException
  {
    synchronized (registry)
    {
      final DriverEntry entry = registry.get(name);
      if (entry != null)
        return entry.driverClass;
    }
    final String tmp = "dratalix.jdbc."
        + name.toLowerCase()
        + '.'
        + name
        + "Driver";
    try
    {
      return (Class<? extends BaseDriver>) Class.forName(tmp);
    }
    catch (ClassNotFoundException e)
    {
      throw PhoenixErrors.createError(null, e, 9970, new Object[]{tmp});
    }
  }

  /**
   * The copy is made under the lock, so the caller gets a snapshot that later registrations do not
   * change.
   */
  public static String[] listNames()
  {
    final String[] result;
    synchronized (registry)
    {
      result = new String[registry.size()];
      int n = 0;
      for (final String s : registry.keySet())
      {
        result[n++] = s;
      }
    }
    return result;
  }

  /**
   * addCleanupFiles deletes userDir plus each suffix, so "db" covers "db.config", "db.log" and the
   * rest.
   */
  private static final String[] fileSuffixes = new String[]{".config", ".log",
                                                    ".script",
                                                    ".cache", ".properties",
                                                    ".backup", ".app.log", ".rest"};

  public CompoundValue open(PersistSettings settings, ConnectionManager session) throws SqlException
  {
    this.session = session;

    // A missing clouduser becomes "", which is then the key looked up in tablesByName.
    String cloudUser = settings.getString("clouduser");

    if (cloudUser == null)
      cloudUser = "";

    final String mapConnectionString = settings.getString("cloudconnectionstring");
    final String mapConfigOptions = settings.getString("cloudconfigoptions");
    final String mapSchema = settings.getString("cloudschema");
    final String mapAdapter = settings.getString("cloudadapter");

    JdbcDialect handler = null;

    ConfigWriter cw = null;

    String mapConfigText = null;

    boolean configWritten = false;
    boolean configExisted = true;
    List<MappedSchema> schemaEntries = null;
    final CompoundValue result = new CompoundValue(this.dbName);
    // Values are 0 NotExist, 1 ForceNew, 2 No and 3 Session, from the option or the driver's
    // default.
    final int createMap = this.getCreateMode(settings);

    // ForceNew or Session
    final boolean doReset = createMap == CREATE_FORCE_NEW
        || createMap == 3;

    try
    {
      // First open of this object: files are prepared and the config loaded. Later opens only
      // check the settings.
      if (!this.created)
      {
        this.createMode = createMap;

        final FileAccess objFiles = session.files();
        // configExisted also decides, in the catch blocks, whether a failed open deletes the
        // config file; it starts true so that a failure before this point leaves the file alone.
        configExisted = objFiles.exists(this.configFile);

        // The cloudadapter setting must name a registered dialect, or the next line dereferences
        // null.
        final JdbcDialect provider = lookupDriver(mapAdapter);
        provider.restore(settings);
        this.usesCloudMap = provider.isCloudDriver() || this.metaSchema != null;
        final String schemaUser = this.usesCloudMap ? cloudUser : null;

        // A reset passes no exceptions to addCleanupFiles, so the config file is deleted as well,
        // and the code then treats it as missing.
        if (configExisted && doReset)
        {
          this.addCleanupFiles(mapSchema);
          configExisted = false;
        }
        if (!configExisted)
        {
          // Mode No refuses to create a missing config and reports error 465 with the prefix.
          if (createMap == CREATE_NO)
            throw PhoenixErrors.createError(465, this.userDir);

          final String tmp = provider.getWriteProperties(mapConnectionString).getDetails();
          final ConnectionProperties cp = provider.getReadProperties(mapConfigOptions);
          mapConfigText = cp.getDetails();

          cw = new ConfigWriter();

          // schemaEntries is still null here; the config is written again after the map is built
          // when configWritten is true.
          configWritten = this.writeConfigFile(session, cw, mapAdapter, cloudUser, mapSchema, tmp, mapConfigText, schemaEntries, cp);
        }

        try
        {
          ConfigLoader.loadConfig(this, session.files(), provider, schemaUser, doReset);
        }
        catch (PhoenixException e)
        {
          // Only code -9525 is handled here; any other PhoenixException ends the open through the
          // outer catch blocks.
          if (e.getErrorCode() == -9525)
          {
            // outdated map files: remove all but the config file and write them again
            try
            {
              // The config file is kept. A cleanup failure with code -9089 becomes error 9089 with
              // an upgrade message, and other SqlException codes are ignored so the rewrite still
              // runs.
              this.addCleanupFiles(mapSchema, ".config");
            }
            catch (SqlException se)
            {
              if (se.getErrorCode() == -9089)
                throw PhoenixErrors.createError(9089, "Auto Upgrade of Map files failed.");
            }
            // Marking it missing makes a later failure delete the rewritten config.
            configExisted = false;

            final String tmp = provider.getWriteProperties(mapConnectionString).getDetails();
            final ConnectionProperties cp = provider.getReadProperties(mapConfigOptions);
            mapConfigText = cp.getDetails();

            cw = new ConfigWriter();

            configWritten = this.writeConfigFile(session, cw, mapAdapter, cloudUser, mapSchema, tmp, mapConfigText, schemaEntries, cp);

            ConfigLoader.loadConfig(this, session.files(), provider, schemaUser, doReset);
          }
        }

        // A config that already existed is checked against the incoming config options unless the
        // mode is No.
        if (configExisted && createMap != CREATE_NO)
        {
          final String s = this.pickName(mapAdapter, mapSchema);
          this.checkSettings(s, mapConfigOptions);
        }
      } // if (!created)
      else
      { // not the first open of this database
        // On later opens a different create mode is rejected only when this open asks for a reset.
        // For example, a first open with NotExist (0) and a second with ForceNew (1) fail with
        // 9090 quoting "createMap=0" vs. "createMap=1".
        if (doReset && this.createMode != createMap)
        {
          if (this.log.isLoggable(Level.CONFIG))
          {
            this.log.reset();
            this.log.addField("CONFIG_OPTIONS_MISMATCH", 3);
            this.log.beginObject("createMap")
                .addField("old", this.createMode)
                .addField("new", createMap)
                .endObject();
            this.log.logMessage(Level.CONFIG, "MetaDatabase.open");
          }
          throw PhoenixErrors.createError(9090, "\"createMap=" + this.createMode + "\" vs. \"createMap=" + createMap + '"');
        }
        if (createMap != CREATE_NO)
        {
          final String s = this.pickName(mapAdapter, mapSchema);
          this.checkSettings(s, mapConfigOptions);
        }
      }

      // find the current user to see if its a valid schema user
      final MetaUser currUser = this.getTable(cloudUser);
      if (currUser == null)
        throw PhoenixErrors.createError(9037, cloudUser);

      // created is still false during the first open, so only later opens compare users.
      if (this.created)
      {
        final String presetUser = this.currentTable.getName();
        if (!presetUser.equalsIgnoreCase(cloudUser) && !this.usesCloudMap)
          throw PhoenixErrors.createError(9038, new Object[]{presetUser, cloudUser});
      }
      else
      { // remember the user table on the first open for this database
        this.currentTable = currUser;
      }

      ConnectionProperties incomingProps = null;
      String incomingProperties = null;
      String incomingDetails = null;
      String mapPropertyString = null;

      // The dialect comes from the loaded adapter, which may differ from the one named by the
      // cloudadapter setting.
      handler = lookupDriver(this.adapter.getTypeName());

      final StringBuilder sb = new StringBuilder();
      sb.append(this.adapter.getSessionOptions());
      sb.append(";");
      // Adapter session options and the connection string are joined with ";", so "a=1" and "b=2"
      // give "a=1;b=2", with the connection string after the adapter options.
      sb.append(mapConnectionString);

      incomingProps = handler.getWriteProperties(sb.toString());
      final ConnectionProperties configAdapterProps = handler.getWriteProperties(this.adapter.getSessionOptions());
      mapPropertyString = configAdapterProps.getOptionString();

      incomingProperties = incomingProps.getOptionString();
      incomingDetails = incomingProps.getDetails();

      // Throws 9090 unless the option string of the joined text equals the adapter's own, so the
      // connection string may not change any stored option.
      this.checkConfigMatch(1, incomingProperties, mapPropertyString);

      ConnectionProperties cp2 = handler.getReadProperties(this.adapter.getConfigOptions());
      final AbstractSession s = handler.executeQuery(result, incomingProps, cp2, this);
      s.setSessionKey(settings.getString("__connectionid"));

      // Later opens hand the existing meta map to the session before connecting; the first open
      // does this only after loading the map.
      if (this.created)
        s.configure(this.metaMap);
      s.connect();

      if (!this.created)
      {
        // A refreshschema option forces the schema to be read from the source instead of the
        // .native file.
        boolean needReload = incomingProps.getBoolean("refreshschema");
        // If the read properties ask for a refresh, the config is rewritten with them and the flag
        // is cleared so it is not written again.
        if (cp2.needsRefresh())
        {
          if (cw == null)
            cw = new ConfigWriter();

          this.writeConfigFile(session, cw, mapAdapter, cloudUser, mapSchema, incomingProps.getDetails(), cp2.getDetails(), schemaEntries, cp2);
          cp2.setNeedsRefresh(false);
        }

        if (cp2.needsReload())
        {
          needReload = true;
          cp2.setNeedsReload(false);
        }

        Integer x = cp2.getInteger("identifiercase");

        // With no identifiercase option, the case is 0 when the dialect supports metadata and 1
        // when it does not.
        if (x == null)
          x = handler.supportsMetadata() ? 0 : 1;

        session.setIdentifierCase(x.intValue());

        // No schema filter is passed, so a .native file can be used unless a reload was requested.
        this.loadMetadata(s, needReload, false, null, this.session);

        // A config written during this open is written again naming the root item of the new map
        // as the default schema, which is also stored on the current user.
        if (configWritten)
        {
          // rewrite the config file with the schema of the loaded map
          final List<MappedSchema> deleteEntries = new LinkedList<MappedSchema>();
          final String def = ((MetadataItem) this.metaMap.getRootItem()).name;

          this.currentTable.setDefaultSchema(def);
          this.writeConfigFile(session, cw, mapAdapter, cloudUser, def, incomingDetails, mapConfigText, deleteEntries, cp2);
        }

        s.configure(this.metaMap);
      }

      // The result gets one child per table of the meta map, in map order.
      final int tableCount = this.metaMap.getTableCount();
      for (int i=0; i<tableCount; ++i)
      {
        result.addChild(s, this.metaMap.getTable(i).getName());
      }

      // Set only after everything above succeeds, so a failed first open is retried as a first
      // open.
      this.created = true;

      return result;
    }
    catch (SqlException e)
    {
      // A config file that did not exist before this open is removed, so a failed open leaves no
      // half-made config; a failed delete is only logged.
      if (!configExisted)
      {
        try
        {
          session.files().delete(this.configFile);
        }
        catch (Throwable t)
        {
          if (this.log.isLoggable(Level.CONFIG))
          {
            this.log.begin("failed cleanup of config file");
            this.log.logError(Level.CONFIG, "MetaDatabase.open", t);
          }
        }
      }
      if (this.log.isLoggable(Level.CONFIG))
        this.log.logError(Level.CONFIG, "MetaDatabase.open.he", e);
      throw e;
    }
    catch (Exception e)
    {
      if (!configExisted)
      {
        try
        {
          session.files().delete(this.configFile);
        }
        catch (Throwable t)
        {
          if (this.log.isLoggable(Level.CONFIG))
          {
            this.log.begin("failed cleanup of config file");
            this.log.logError(Level.CONFIG, "MetaDatabase.open", t);
          }
        }
      }
      if (this.log.isLoggable(Level.CONFIG))
        this.log.logError(Level.CONFIG, "MetaDatabase.open.e", e);
      throw PhoenixErrors.createError(null, e, 458, (String) null);
    }
  }

  /**
   * deletes the files of this database, except those with the given suffixes.
   */
  protected void addCleanupFiles(String schemaName, String... exceptions)
  {
    // The list holds paths to delete; exceptions here is the suffix parameter, which hides the
    // field of the same name.
    final List<String> failureList = new ArrayList<String>();
    final List<String> exceptionList = Arrays.asList(exceptions);
    for (final String element : fileSuffixes)
      if (!exceptionList.contains(element))
        failureList.add(this.userDir + element);

    // The .native file is named with the schema, so userDir "db" and schema "S" give
    // "db.S.native"; pass ".native" to keep it.
    if (!exceptionList.contains(".native"))
      failureList.add(this.userDir + "." + schemaName + ".native");

    this.checkDeletable(failureList);
  }

  /**
   * Returns true when both strings are equal. Otherwise it logs the differing options and always
   * throws 9090, so it never returns false.
   */
  private final boolean checkConfigMatch(int context, String previous, String current)
  {
    if (previous.equals(current))
    {
      return true;
    }
    
    if (log.isLoggable(Level.CONFIG))
    {
      log.reset()
      .addField("CONFIG_OPTIONS_MISMATCH", context);
      
      if (adapter != null)
      {
        log.addString("adapter", adapter.getTypeName())
        .addString("name", adapter.getName());
      }
    }

    // Walks both strings one option at a time and compares options by position, so an option
    // inserted in one string makes every later pair differ.
    for (int a=0, b=0; a<previous.length() && b<current.length(); ++a, ++b)
    {
      final int e0 = findSeparator(previous, a);
      final int e1 = findSeparator(current, b);

      final String s0 = previous.substring(a, e0);
      final String s1 = current.substring(b, e1);

      if (!s0.equals(s1))
      {
        final String key0 = keyOf(s0);
        final String key1 = keyOf(s1);
        final String v0 = valueOf(s0);
        final String v1 = valueOf(s1);

        if (key0.equals(key1))
        {
          log.beginObject(key0)
          .addString("old", v0)
          .addString("new", v1)
          .endObject();
        }
        else
        {
          log.beginObject(key0)
          .addString("old", v0)
          .endObject();
          
          log.beginObject(key1)
          .addString("new", v1)
          .endObject();
        }
      }

      // Setting the index to the separator lets the loop increment step past the ";".
      a = e0;
      b = e1;
    }

    if (log.isLoggable(Level.CONFIG))
    {
      log.logMessage(Level.CONFIG, "MetaDatabase.open");
    }
    
    // strip the common leading and trailing options from the message
    int pos = 0;
    int end0 = previous.length();
    int end1 = current.length();
    int start = 0;
    int cut0 = end0;
    int cut1 = end1;

    // start ends just after the last ";" in the common prefix. For "a=1;b=2;c=3" vs.
    // "a=1;b=5;c=3", start becomes 4 and the scan stops at index 6.
    for (; pos < end0 && pos < end1 && previous.charAt(pos) == current.charAt(pos); ++pos)
    {
      if (previous.charAt(pos) == ';')
        start = pos + 1;
    }

    // The shared suffix is trimmed back to its first ";"; in the example both cuts land at 7, so
    // the error quotes "b=2" vs. "b=5". Checking pos keeps the suffix from overlapping the prefix.
    while (pos < end0 && pos < end1 && previous.charAt(end0 - 1) == current.charAt(end1 - 1))
    {
      --end0;
      --end1;
      if (previous.charAt(end0) == ';')
      {
        cut0 = end0;
        cut1 = end1;
      }
    }

    String s2 = previous.substring(start, cut0);
    String s3 = current.substring(start, cut1);

    throw PhoenixErrors.createError(9090, '"' + s2 + "\" vs. \"" + s3 + '"');
  }

  private static String keyOf(String s)
  {
    final int i = s.indexOf('=');
    // An option without "=" is its own key.
    return i == -1 ? s : s.substring(0, i);
  }

  private static String valueOf(String s)
  {
    final int i = s.indexOf('=');
    // Without "=", indexOf gives -1, so the whole option is returned as the value.
    return s.substring(i + 1);
  }

  // finds the next ';' that is not inside quotes or braces
  private static int findSeparator(String s, int run)
  {
    // 32 marks text outside quotes; inside, it holds the closing character, which is "}" for "{"
    // and the same quote for quotes. For "a='x;y';b" the result is 7, and a string with no
    // separator gives its length.
    int ch1 = 32;
    for (; run < s.length(); ++run)
    {
      final int ch2 = s.charAt(run);
      if (ch1 == 32)
      {
        if (ch2 == ';')
        {
          return run;
        }
        else if (ch2 == '\'' || ch2 == '"' || ch2 == '{')
        {
          ch1 = ch2 == '{' ? '}' : ch2;
        }
      }
      else if (ch1 == ch2)
      {
        ch1 = 32;
      }
    }
    return s.length();
  }

  private final String pickName(String mapAdapter, String mapSchema)
  {
    // The adapter argument is not used; the schema name is returned as given.
    return mapSchema;
  }

  private final void loadMetadata(AbstractSession s, boolean forceRead,
      boolean buildNative, HashMap<String, Integer> schemas, ConnectionManager session0) throws SqlException
  {
    loadMetadataInternal(this, this.userDir, s, forceRead, buildNative, schemas, session0);
  }

  /**
   * Builds the schema source, fills it from the .native file or the dialect, applies schema views,
   * writes the cache files and replaces db.metaMap with the built map.
   */
  private static void loadMetadataInternal(MetaDatabase db, String prefix, AbstractSession session, boolean forceRead,
      boolean buildNative, HashMap<String, Integer> schemas, ConnectionManager session0) throws SqlException
  {
    final JdbcDialect provider = session.getDialect();
    
    final ConnectionProperties cpReader = provider.getReadProperties(db.adapter.getConfigOptions());

    String nativeFileName = null, testFileName = null;
    final FileAccess objFiles = session0.files();
    // The previous source is kept so a native rebuild can be compared with it.
    SchemaSource existingSource = db.metaMap == null ? null : db.metaMap.source;
    try
    {
      final SchemaSource s = provider.buildMetadata(db, cpReader);

      s.attach(session);

      // For example, prefix "db" and adapter name "crm" give "db.crm.native".
      nativeFileName = prefix + "." + db.adapter.getName() + ".native";

      boolean nativeFileRead = false;
      final boolean hasNative = s.hasNativeFile();

      if (hasNative && objFiles.exists(nativeFileName))
      {
        // The cache is read only when no reload is forced and no schema filter is given; otherwise
        // the file is deleted so it is written again.
        if (!forceRead && schemas == null)
        {
          // f says whether the finally block deletes the file when the stream was not closed
          // normally; error -9547 keeps the file before the exception is rethrown.
          boolean f = true;
          InputStream input = session0.files().openInputStream(nativeFileName);

          if (db.log.isFine())
          {
            db.log.reset();
            db.log.appendText(")|( Reading .native");
            db.log.logMessage(Level.FINE, "MetaDatabase.loadNativeFileInternal");
          }

          try
          {
            nativeFileRead = s.readNative(nativeFileName, input, prefix);
            input.close();
            input = null;
            // A file the source rejects is deleted, and the metadata is then built from the
            // dialect instead.
            if (!nativeFileRead)
            {
              objFiles.delete(nativeFileName);
              f = false;
            }
          }
          catch (SqlException sqle)
          {
            if (sqle.getErrorCode() == -9547)
            {
              f = false;
            }
            throw sqle;
          }
          finally
          {
            if (input != null)
            {
              input.close();
              if (f)
              {
                objFiles.delete(nativeFileName);
              }
            }
          }
        }
        else
        {
          objFiles.delete(nativeFileName);
        }
      }

      if (!nativeFileRead)
      {
        if (db.log.isFine())
        {
          db.log.reset();
          db.log.appendText(")|( Creating Metadata");
          db.log.logMessage(Level.FINE, "MetaDatabase");
        }

        // A native build also compares the new source with the previous one; diffSchemas marks
        // items as it goes, and its result is not used here.
        if (!buildNative)
        {
          s.loadMetadata(session);
        }
        else
        {
          s.loadMetadata(session, buildNative);

          if (existingSource != null)
            db.diffSchemas(existingSource, s);
        }
      }

      // Schema views are applied whether the source came from the file or from the dialect.
      s.loadMetadata(session, db.adapter.getSchemaViews());

      // Save MetaData to disk
      OutputStream output = null;

      // The cache is written only when it was built now; a write that fails part way closes the
      // stream and deletes the partial file.
      if (!nativeFileRead && hasNative)
      {
        try
        {
          output = new BufferedOutputStream(objFiles.openOutputStream(nativeFileName, false), 16384);
          s.writeTo(output);
          output.close();
          output = null;
        }
        finally
        {
          if (output != null)
          {
            output.close();
            objFiles.delete(nativeFileName);
          }
        }
      }

      // A read-only session whose authenticator needs it is prepared before the map is built.
      if (session.isReadOnly() && session.getAuthenticator().needsAuthentication())
      {
        session.getAuthenticator().prepare(session);
      }

      final MetaMapBuilder b = provider.createMetadata();
      b.withProperties(cpReader).withSource(s).withContext(db);

      b.beforeBuild(session);

      if (db.log.isFine())
      {
        db.log.reset();
        db.log.appendText(")|( Normalizing");
        db.log.logMessage(Level.FINE, "MetaDatabase");
      }

      // The meta map is replaced only after the build succeeds, so a failure keeps the old map.
      db.metaMap = b.build(session);

      s.saveMetadata(session);

      // With the persistmetamap option, the built map is also written to prefix.adapter.map; a
      // stream left open by a failure is closed and the file deleted.
      if (cpReader.getBoolean("persistmetamap"))
      {
        //dump the metaMap file

        output = null;

        try
        {
          final String mapFile = prefix + "." + db.adapter.getName() + ".map";
          output = new BufferedOutputStream(objFiles.openOutputStream(mapFile, false), 16384);
          db.metaMap.writeTo(output);
          output.close();
          output = null;
        }
        catch (XMLStreamException e1)
        {
          e1.printStackTrace();
        }
        finally
        {
          if (output != null)
          {
            output.close();
            objFiles.delete(prefix + "." + db.adapter.getName() + ".map");
          }
        }
      }
    }
    catch (FileNotFoundException fnf)
    {
      // File errors name the .native file, which is null if the failure came before that name was
      // built.
      throw PhoenixErrors.createError(null, fnf, 467, testFileName == null ? nativeFileName : testFileName);
    }
    catch (IOException se)
    {
      throw PhoenixErrors.createError(null, se, 452, testFileName == null ? nativeFileName : testFileName);
    }
  }

  /**
   * Writes the config again from the session's settings and the connection's current and default
   * properties, with no schema entries.
   */
  public void refresh(ConnectionManager session, AbstractSession conn0) throws SqlException
  {
    String user = session.settings.getString("clouduser");

    if (user == null)
      user = "";

    this.writeConfigFile(session, new ConfigWriter(), session.settings.getString("cloudadapter"), user, session.settings.getString("cloudschema"), conn0.getProperties().getDetails(), conn0.getDefaultProperties().getDetails(), null, conn0.getDefaultProperties());
  }

  public void rebuildMap(AbstractSession s,
      Service r,
      boolean buildMap,
      HashMap<String, Integer> rindex) throws SqlException
  {
    // buildMap forces a reload, and a non-null rindex skips the .native file as well; the config
    // is written again afterwards.
    this.loadMetadata(s, buildMap, false, rindex, this.session);
    this.refresh(this.session, s);
  }

  public void loadSchema(AbstractSession session, boolean forceRead, boolean buildNative)
      throws SqlException
  {
    // Reloads the schema into a new meta map and then writes the config again.
    this.loadMetadata(session, forceRead, buildNative, null, this.session);
    this.refresh(this.session, session);
  }

  private final void checkSettings(String mapSchema, String configOptions)
      throws SqlException
  {
    // Null or empty options skip the check; otherwise the incoming options are compared with the
    // adapter's stored ones, and 9090 is thrown on any difference.
    if (configOptions != null && configOptions.length() != 0)
    {
      JdbcDialect handler = lookupDriver(this.adapter.getTypeName());

      final ConnectionProperties cp = handler.getReadProperties(this.adapter.getConfigOptions());
      final ConnectionProperties cp2 = handler.getReadProperties(configOptions);

      final String s = cp.getOptionString();
      this.checkConfigMatch(2, cp2.getOptionString(), s);
    }
  }

  /**
   * Uses the user's default schema, then the current default reference of the session, and finally
   * "PUBLIC".
   */
  public String getSchemaName(String tableName)
  {
    final MetaUser table = this.tablesByName.get(tableName);
    if (table != null)
    {
      final String s = table.getDefaultSchema();
      if (s != null)
        return s;
    }

    final ObjectName.Part current = this.session.defaultRef.current();
    if (current != null)
      return current.getName();

    return "PUBLIC";
  }

  public Service findRoutine(String name)
  {
    // Needs a built meta map; names are looked up as given.
    return this.metaMap.routinesByName.get(name);
  }

  public MetaUser getTable(String tableName)
  {
    return this.tablesByName.get(tableName);
  }

  public ConnectionManager getSession()
  {
    return this.session;
  }

  /**
   * The reference must be qualified and its owner must name a known routine, because r is
   * dereferenced without a check.
   */
  public Table resolveReference(ObjectName.Part reference)
  {
    ObjectName.Qualified pPtr = (ObjectName.Qualified) reference.owner;
    Service      r    = this.findRoutine(pPtr.name);
    Table        t    = r.getResourceByName(((ObjectName.Qualified) reference).name);
    
    return t;
  }

  public Service getRoutine(int routineNumber)
  {
    return this.metaMap.routines[routineNumber];
  }

  public int getRoutineCount()
  {
    return this.metaMap.routines.length;
  }

  public MetaUser getTableAt(int tableNumber)
  {
    return this.tables[tableNumber];
  }

  public int getTableCount()
  {
    return this.tables.length;
  }

  /**
   * Missing files are skipped. The first file that exists but cannot be deleted stops the loop
   * with error 9089, and files deleted before it stay deleted.
   */
  private final void checkDeletable(List<String> locations)
  {
    final FileAccess files = this.session.files();
    final int failureCount = locations.size();
    for (int n = 0; n < failureCount; ++n)
    {
      final String location = locations.get(n);
      if (files.exists(location) && !files.delete(location))
      {
        if (this.log.isLoggable(Level.FINE))
        {
          this.log.logMessage(Level.FINE, "CREATEMODE: Unable to delete: "
              + location);
        }
        throw PhoenixErrors.createError(9089, (Throwable) null);
      }
    }
  }

  // 0 = NotExist, 1 = ForceNew, 2 = No, 3 = Session
  private static int parseCreateMode(String hint)
  {
    // Names match ignoring case, and -1 means the hint was not recognized.
    int result = -1;
    if (hint.equalsIgnoreCase("ForceNew"))
      result = CREATE_FORCE_NEW;
    else if (hint.equalsIgnoreCase("NotExist"))
      result = 0;
    else if (hint.equalsIgnoreCase("No"))
      result = CREATE_NO;
    else if (hint.equalsIgnoreCase("Session"))
      result = 3;

    return result;
  }

  private final int getCreateMode(PersistSettings incoming) throws SqlException
  {
    int result = -1;
    // The createMap option comes from the incoming properties.
    String hint = CloudConnection.getCreateMapOption(incoming.getProperties());

    if (hint != null && !hint.isEmpty())
      result = parseCreateMode(hint);

    // A missing, empty or unknown hint falls back to the default of the createmap setting in the
    // config registered under the driver's URL; that default must be a Short.
    if (result == -1)
    {
      result = ((Short) MetaDatabase.lookupConfig(this.driver.getUrl()).getSettings().get("createmap").getDefaultValue()).intValue();
    }
    return result;
  }

  /**
   * Set after the first open that succeeds; from then on open only checks settings.
   */
  private boolean created;
  static final int CREATE_FORCE_NEW = 1;
  /**
   * Create mode of the first open, compared on later opens that ask for a reset.
   */
  private int createMode;
  static final int CREATE_NO = 2;

  public Context getMetaMap()
  {
    return this.metaMap;
  }

  /** The read properties the current meta map was built with, or null before the first build. */
  @Override
  public ConnectionProperties getProperties()
  {
    return this.metaMap == null ? null : this.metaMap.getProperties();
  }

  public MetaMapInfo getAdapter()
  {
    return this.adapter;
  }

  /**
   * compares the previous source with the rebuilt one.
   * 
   * @return true when a table or column is missing or a column differs
   */
  public boolean diffSchemas(SchemaSource s1, SchemaSource s2)
  {
    if (this.log.isFine())
    {
      this.log.reset();
      this.log.appendText(")|( Schema diffing");
      this.log.logMessage(Level.FINE, "MetaDatabase");
    }

    boolean compared = false;

    // Every table of s2 is looked up by name in s1, and a table missing from s1 counts as a
    // difference.
    final int s1Tables = s2.getTableCount();

    for (int i = 0; i < s1Tables; ++i)
    {
      final AbstractSchemaBuilder t1 = s2.getTable(i);

      final AbstractSchemaBuilder t2 = s1.findTable(((MetadataItem) t1).name);

      if (t2 == null)
      {
        compared = true;
      }
      else
      {
        // Matched flags on the table and its columns of s2 are cleared as each is compared.
        t1.setMatched(false);

        final int t1Cols = t1.getColumnCount();

        for (int j = 0; j < t1Cols; ++j)
        {
          final DefinitionBase column = t1.getColumn(j);

          final DefinitionBase match = t2.findColumn(((MetadataItem) column).name);

          if (match == null)
          {
            compared = true;
          }
          else
          {
            column.setMatched(false);

            // Column differences are OR-ed in, so one difference anywhere makes the result true.
            compared |= this.diffColumns(match, column);
          }
        }
      }
    }
    return compared;
  }

  final boolean diffColumns(TargetTable c1, TargetTable c2)
  {
    int index = 0;
    // Fields are compared by position up to c1's field count, and c2 having more fields counts as
    // a difference from the start.
    final int primary = c1.getFields().size();

    boolean diffs = primary < c2.getFields().size();
    
    while (index < primary)
    {
      final ColumnField f2 = c1.getField(index);
      final ColumnField f12 = c2.getField(index);

      // The key adds 1 when the first field is not complex and 2 when the second is not. Key 2
      // always throws 9931, and key 3 only clears the visited flag.
      switch ((f2.isComplex() ? 0 : 1) + (f12.isComplex() ? 0 : 2))
      {
      // Both complex: recurse into the nested fields.
      case 0:
        f12.setVisited(false);
        diffs |= this.diffColumns((MetaComplex) f2, (MetaComplex) f12);
        break;
      // First simple, second complex: counted as a difference, and accepted only if the complex
      // field has a field of the default kind, which is then marked; otherwise error 9931.
      case 1:
        final MetaComplex ccv = (MetaComplex) f12;
        diffs = true;

        final ColumnField field = ccv.findField(DataType.DEFAULT_KIND);

        if (field != null)
        {
          field.setVisited(false);
          break;
        }
        throw PhoenixErrors.createError(9931, new Object[]{f2, f12});
      case 2:
        throw PhoenixErrors.createError(9931, new Object[]{f2, f12});
      // Both simple: only the visited flag of the second is cleared.
      default:
        f12.setVisited(false);
        break;
      }
      ++index;
    }
    return diffs;
  }

  /**
   * Directory checks on the config path run only when the file access can create directories; the
   * path is resolved as a java.io.File.
   */
  private final boolean writeConfigFile(ConnectionManager session, ConfigWriter cw, String mapAdapter,
      String cloudUser, String mapSchema, String incomingDetails,
      String mapConfigText, List<MappedSchema> roots,
      ConnectionProperties cpReader) throws SqlException
  {
    OutputStream output = null;
    boolean written = false;
    try
    {
      try
      {
        if (session.files().canCreateDirs())
        {
          final File file = new File(this.configFile);
          if (file.exists())
          {
            if (file.isDirectory())
            {
              throw PhoenixErrors.createError(9549, (Throwable) null);
            }
          }
          else
          {
            // Missing parent directories are created, and an existing parent that is not a
            // directory fails with 9550.
            final File directory = file.getParentFile();
            if (null != directory)
            { // if file is in current dir, parent will be null
              if (directory.exists())
              {
                if (!directory.isDirectory())
                {
                  throw PhoenixErrors.createError(9550, directory.getPath());
                }
              }
              else
              {
                try
                {
                  directory.mkdirs();
                }
                catch (Exception e)
                {
                  throw PhoenixErrors.createError(null, e, 9273, this.configFile);
                }
              }
            }
          }
        }
        // The config file is opened with false as the second argument, as for the cache files
        // above.
        output = new BufferedOutputStream(session.files().openOutputStream(this.configFile, false), 16384);
        cw.writeConfig(this, mapAdapter, cloudUser, mapSchema, incomingDetails,
            mapConfigText, roots, output, cpReader);
        output.close();
        output = null;
        written = true;
      }
      finally
      {
        // A stream still open here means writing failed, so the partial config file is deleted.
        if (output != null)
        {
          output.close();
          session.files().delete(this.configFile);
        }
      }
    }
    catch (FileNotFoundException fnf)
    {
      // A missing path becomes 9273 and other I/O errors become 452, both naming the config file.
      throw PhoenixErrors.createError(null, fnf, 9273, this.configFile);
    }
    catch (IOException se)
    {
      throw PhoenixErrors.createError(null, se, 452, this.configFile);
    }
    // Every failure throws, so a normal return always gives true.
    return written;
  }
}
