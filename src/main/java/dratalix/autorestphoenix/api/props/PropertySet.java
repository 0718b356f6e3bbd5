/*
 * Holds connection property settings. A static block registers each key into DEFAULTS with a
 * default and, for some keys, an option array and a ValueNormalizer. Each PropertySet gets its own
 * PropertyStore built from DEFAULTS. The constructor loads named resource bundles into that store,
 * and lookup resolves a dialect and key through it.
 */
package dratalix.autorestphoenix.api.props;

import java.util.Map;
import java.util.ResourceBundle;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixException;

public class PropertySet
{
  /**
   * Instance initializers run after class initialization has finished the static block, so
   * createDefaults here sees a fully registered DEFAULTS even though DEFAULTS is declared further
   * down.
   */
  private final PropertyStore registry = createDefaults();
  public static final String DELETED_ROWS_BEHAVIOR = "deletedrowsbehavior";
  public static final int DELETED_ROWS_EXCLUDE = 0;
  public static final int DELETED_ROWS_INCLUDE = 1;
  /**
   * The int constants index this array: DELETED_ROWS_EXCLUDE 0 gives "exclude", and
   * DELETED_ROWS_INCLUDE 1 gives "include".
   */
  public static final String[] DELETED_ROWS_OPTIONS = { "exclude", "include" };
  /**
   * IDENTIFIER_CASE_UPPER_INDEX and CASE_UPPER are both 0, the position of "upper" in
   * IDENTIFIER_CASE_OPTIONS; CASE_LOWER 1 selects "lower".
   */
  public static final int IDENTIFIER_CASE_UPPER_INDEX = 0;
  public static final String IDENTIFIER_CASE = "identifiercase";
  public static final int CASE_UPPER = 0;
  public static final int CASE_LOWER = 1;
  public static final String[] IDENTIFIER_CASE_OPTIONS = { "upper", "lower" };

  public static final String KEYWORD_CONFLICT_SUFFIX = "keywordconflictsuffix";
  /**
   * The keywordconflictsuffix registration repeats 5 as a literal instead of using this constant,
   * so the two must change together.
   */
  public static final int KEYWORD_CONFLICT_SUFFIX_LENGTH = 5;
  public static final String LOCAL_TABLES = "localtables";
  public static final boolean LOCAL_TABLES_DEFAULT = false;
  public static final String MAP_SYSTEM_COLUMN_NAMES = "mapsystemcolumnnames";
  public static final boolean MAP_SYSTEM_COLUMN_NAMES_DEFAULT = false;
  public static final String UPPERCASE_IDENTIFIERS = "uppercaseidentifiers";
  public static final boolean UPPERCASE_IDENTIFIERS_DEFAULT = true;
  public static final String POSITION_NAME = "positionname";
  public static final String POSITION = "position";
  public static final String SPECIAL_CHAR_BEHAVIOR = "specialcharbehavior";
  public static final String SPECIAL_CHAR_STRIP = "strip";
  public static final String SPECIAL_CHAR_INCLUDE = "include";
  public static final String SPECIAL_CHAR_REPLACE = "replace";
  public static final String[] SPECIAL_CHAR_OPTIONS = { "strip", "include", "replace" };
  public static final int SPECIAL_CHAR_STRIP_INDEX = 0;
  public static final int SPECIAL_CHAR_INCLUDE_INDEX = 1;
  public static final int SPECIAL_CHAR_REPLACE_INDEX = 2;
  public static final String CUSTOM_PREFIX_STRIP = "strip";
  public static final String CUSTOM_PREFIX = "customprefix";
  public static final String CUSTOM_PREFIX_BEHAVIOR_STRIP = "strip";
  public static final String CUSTOM_PREFIX_BEHAVIOR_INCLUDE = "include";
  public static final String[] CUSTOM_PREFIX_OPTIONS = { "strip", "include" };
  public static final int CUSTOM_PREFIX_STRIP_INDEX = 0;
  public static final int CUSTOM_PREFIX_INCLUDE_INDEX = 1;

  public static final String CUSTOM_SUFFIX_STRIP = "strip";
  public static final String CUSTOM_SUFFIX = "customsuffix";

  public static final String CUSTOM_SUFFIX_BEHAVIOR_STRIP = "strip";
  public static final String CUSTOM_SUFFIX_BEHAVIOR_INCLUDE = "include";
  public static final String[] CUSTOM_SUFFIX_OPTIONS = { "strip", "include" };
  public static final int CUSTOM_SUFFIX_STRIP_INDEX = 0;
  public static final int CUSTOM_SUFFIX_INCLUDE_INDEX = 1;

  public static final String PERSIST_META_MAP_BEHAVIOR_STRIP = "strip";
  public static final String PERSIST_META_MAP = "persistmetamap";
  public static final String USE_INTEGRATION_NAMES = "useintegrationnames";
  public static final boolean USE_INTEGRATION_NAMES_DEFAULT = false;

  public static final String SUBTRACT_TABLES = "subtracttables";
  public static final String SHOW_INTERNAL_TABLES = "showinternaltables";
  /**
   * Static initializers run in textual order, so the option arrays declared above already exist
   * when the static block passes them to register; if they were declared below the block, they
   * would still be null at that point.
   */
  private static final PropertyStore DEFAULTS = new PropertyStore();

  static {
    // Each key joins the full name, which equals a name constant above, and a short upper-case
    // form with "|".
    DEFAULTS.register("uppercaseidentifiers|UCI", true, true, false, Boolean.valueOf(true), null);
    DEFAULTS.register("localtables|LTB", true, true, false, Boolean.valueOf(false), null);
    DEFAULTS.register("keywordconflictsuffix|KCS", true, true, false, "", 0, 5, null);
    DEFAULTS.register("positionname|POSN", true, true, false, "position", 1, 20, null);
    // The default here is the int 0, the index of "exclude" in DELETED_ROWS_OPTIONS, while
    // specialcharbehavior gives its default as the string "strip".
    DEFAULTS.register("deletedrowsbehavior|DRB", true, true, false, DELETED_ROWS_EXCLUDE, DELETED_ROWS_OPTIONS, null);

    DEFAULTS.register("mapsystemcolumnnames|MSCN", true, true, false, Boolean.valueOf(false), null);
    DEFAULTS.register("identifiercase|IDC", true, true, false, null, IDENTIFIER_CASE_OPTIONS, null);

    DEFAULTS.register("useintegrationnames|UIN", true, true, false, Boolean.valueOf(false), null);

    DEFAULTS.register("persistmetamap|PMAP", true, true, false, Boolean.valueOf(false), null);

    DEFAULTS.register("specialcharbehavior|SCB", true, true, false, "strip", SPECIAL_CHAR_OPTIONS, null);

    // With PropertyCopier, normalize writes the default "strip" over any set value.
    DEFAULTS.register("customprefix|CPX", true, true, false, "strip", CUSTOM_PREFIX_OPTIONS, PropertyCopier.INSTANCE);

    DEFAULTS.register("customsuffix|CSX", true, true, false, CUSTOM_SUFFIX_BEHAVIOR_STRIP, CUSTOM_SUFFIX_OPTIONS, PropertyCopier.INSTANCE);

    // The casts make the null default and the handler pick one register overload; NoOpHandler does
    // nothing in either pass.
    DEFAULTS.register("subtracttables|STB", true, true, false, (String) null, (ValueNormalizer) NoOpHandler.INSTANCE);

    DEFAULTS.register("showinternaltables|SIT", true, true, false, Boolean.valueOf(false), null);
  }

  /**
   * Loads bundles from the last name to the first and skips nulls, so ("a", null, "b") loads b
   * before a; ResourceBundle.getBundle throws MissingResourceException for a name it cannot find,
   * which aborts construction.
   */
  protected PropertySet(String... bundleNames) {
    for (int i = bundleNames.length - 1; i >= 0; i--)
      if (bundleNames[i] != null)
        this.registry.loadBundle(ResourceBundle.getBundle(bundleNames[i]));
  }

  /**
   * Returns a new PropertyStore built from DEFAULTS on each call; every instance's registry field
   * comes from here.
   */
  public static PropertyStore createDefaults() {
    return new PropertyStore(DEFAULTS);
  }

  public PropertyStore getRegistry() {
    return this.registry;
  }

  public ConnectionProperties lookup(JdbcDialect dialect, String key) {
    // Passes null as the third argument to resolve.
    return this.registry.resolve(dialect, key, null);
  }

  public Map<String, String[]> getAliases()
  {
    return null;
  }

  private static class NoOpHandler implements ValueNormalizer
  {
    static final NoOpHandler INSTANCE = new NoOpHandler();

    @Override
    public void normalize(JdbcDialect dialect, GroupSpec groupSpec, ConnectionProperties props)
    {
    }

    @Override
    public void postProcess(JdbcDialect dialect, GroupSpec groupSpec, ConnectionProperties props)
      throws PhoenixException
    {
    }
  }
}
