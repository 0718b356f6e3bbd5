/*
 * Defines the names, defaults and bounds of the adapter's connection properties, and registers
 * them with the property registry when an instance is built. Each key is registered with a short
 * alias after '|', as in defaultvarcharsize|DFVS, and with its default. The two default-size
 * properties take a text factor and a DefaultSizeProperties object. jsontype and schemaformat take
 * a list of allowed values, and the four min and max sizes take a lower bound of 1 and
 * Integer.MAX_VALUE as upper bound.
 */
package dratalix.jdbc.pxrest.adapter;

import dratalix.autorestphoenix.api.props.PropertySet;

/**
 * The driver property class
 *
 */
public class RestAdapterProperties extends PropertySet
{
    public static final String DEFAULT_BINARY_SIZE = "defaultbinarysize";
    /**
     * Registered as a text default together with a DefaultSizeProperties object, unlike the
     * numeric size defaults.
     */
    public static final String DEFAULT_BINARY_SIZE_FACTOR = "1.5x";

    public static final String DETECT_BINARY = "detectBinary";

    public static final boolean DETECT_BINARY_DEFAULT = true;

    public static final String DEFAULT_VARCHAR_SIZE = "defaultvarcharsize";
    public static final String DEFAULT_VARCHAR_SIZE_FACTOR = "1.5x";

    public static final String USE_TZ_TYPES = "usetztypes";
    public static final boolean USE_TZ_TYPES_DEFAULT = false;

    public static final String THRESHOLD = "threshold";
    public static final double THRESHOLD_DEFAULT = 0.0;

    public static final double THRESHOLD_MIN = 0.0;
    public static final double THRESHOLD_MAX = 100.0;

    public static final String MAX_BINARY_SIZE = "maxbinarysize";
    public static final int MAX_BINARY_SIZE_DEFAULT = 4000;

    public static final int MAX_BINARY_SIZE_MIN = 1;
    public static final String MAX_VARCHAR_SIZE = "maxvarcharsize";
    public static final int MAX_VARCHAR_SIZE_DEFAULT = 4000;

    public static final int MAX_VARCHAR_SIZE_MIN = 1;
    public static final String MIN_BINARY_SIZE = "minbinarysize";
    public static final int MIN_BINARY_SIZE_DEFAULT = 1;

    public static final int MIN_BINARY_SIZE_MIN = 1;
    public static final String MIN_VARCHAR_SIZE = "minvarcharsize";
    public static final int MIN_VARCHAR_SIZE_DEFAULT = 64;

    public static final int MIN_VARCHAR_SIZE_MIN = 1;
    public static final String PRETTY_PRINT = "prettyprint";
    public static final boolean PRETTY_PRINT_DEFAULT = true;

    public static final String JSON_TYPE_KEY = "jsontype";
    public static final String JSON_TYPE_JSON = "JSON";

    public static final String JSON_TYPE_LONG_VAR_CHAR = "LongVarChar";
    public static final String JSON_TYPE_VAR_CHAR = "VarChar";

    /**
     * The JSON_TYPE_INDEX_* constants are positions in this array, so the order here must stay
     * JSON, LongVarChar, VarChar.
     */
    public static final String[] JSON_TYPE_VALUES = {
            JSON_TYPE_JSON,
            JSON_TYPE_LONG_VAR_CHAR,
            JSON_TYPE_VAR_CHAR
    };

    public static final int JSON_TYPE_INDEX_JSON = 0;

    public static final int JSON_TYPE_INDEX_LONG_VAR_CHAR = 1;

    public static final int JSON_TYPE_INDEX_VAR_CHAR = 2;

    /**
     * Must be one of JSON_TYPE_VALUES, since it is registered as the default of that list.
     */
    public static final String DEFAULT_JSON_TYPE = JSON_TYPE_JSON;

    public static final String SCHEMA_FORMAT_KEY = "schemaformat";
    public static final String SCHEMA_FORMAT_NORMALIZE_ALL = "normalizeAll";
    public static final String SCHEMA_FORMAT_FLATTEN = "flatten";
    public static final String SCHEMA_FORMAT_MIXED = "mixed";

    /**
     * The SCHEMA_FORMAT_INDEX_* constants are positions in this array: normalizeAll 0, flatten 1,
     * mixed 2. Reordering it breaks them.
     */
    public static final String[] SCHEMA_FORMAT_VALUES = {
            SCHEMA_FORMAT_NORMALIZE_ALL,
            SCHEMA_FORMAT_FLATTEN,
            SCHEMA_FORMAT_MIXED
    };

    public static final int SCHEMA_FORMAT_INDEX_NORMALIZE_ALL = 0;

    public static final int SCHEMA_FORMAT_INDEX_FLATTEN = 1;

    public static final int SCHEMA_FORMAT_INDEX_MIXED = 2;

    /**
     * Must be one of SCHEMA_FORMAT_VALUES, since it is registered as the default of that list.
     */
    public static final String DEFAULT_SCHEMA_FORMAT = SCHEMA_FORMAT_MIXED;

    /**
     * Constructs a new instance.
     *
     * @param name the name of the instance
     */
    protected RestAdapterProperties(final String name)
    {
        // Passes a fixed identifier and the instance name to PropertySet before any property is
        // registered.
        super("dratalix.jdbc.pxrest.PhoenixRESTLocal", name);

        // Both default sizes are registered the same way, each with its own new
        // DefaultSizeProperties object.
        this.getRegistry().register(DEFAULT_VARCHAR_SIZE + "|DFVS", false, true, false, DEFAULT_VARCHAR_SIZE_FACTOR, new DefaultSizeProperties());
        this.getRegistry().register(DEFAULT_BINARY_SIZE + "|DFBS", false, true, false, DEFAULT_BINARY_SIZE_FACTOR, new DefaultSizeProperties());
        this.getRegistry().register(USE_TZ_TYPES + "|EXTZ", false, true, false, USE_TZ_TYPES_DEFAULT, null);
        // threshold is registered with only its double default and no bounds.
        this.getRegistry().register(THRESHOLD + "|TTH", false, true, false, THRESHOLD_DEFAULT, null);
        // jsontype may take only one of JSON_TYPE_VALUES. Its first flag is true, as for
        // detectBinary, and false for every other property.
        this.getRegistry().register(JSON_TYPE_KEY + "|JT", true, true, false, DEFAULT_JSON_TYPE, JSON_TYPE_VALUES, null);
        this.getRegistry().register(SCHEMA_FORMAT_KEY + "|SFMT", false, true, false, DEFAULT_SCHEMA_FORMAT, SCHEMA_FORMAT_VALUES, null);
        this.getRegistry().register(PRETTY_PRINT + "|PP", false, true, false, PRETTY_PRINT_DEFAULT, null);
        // Each size property takes a default, a lower bound of 1 and Integer.MAX_VALUE as upper
        // bound; the minimum varchar size defaults to 64.
        this.getRegistry().register(MIN_VARCHAR_SIZE + "|MNVS", false, true, false, MIN_VARCHAR_SIZE_DEFAULT, MIN_VARCHAR_SIZE_MIN, Integer.MAX_VALUE, null);
        this.getRegistry().register(MAX_VARCHAR_SIZE + "|MXVS", false, true, false, MAX_VARCHAR_SIZE_DEFAULT, MAX_VARCHAR_SIZE_MIN, Integer.MAX_VALUE, null);
        this.getRegistry().register(MIN_BINARY_SIZE + "|MNBS", false, true, false, MIN_BINARY_SIZE_DEFAULT, MIN_BINARY_SIZE_MIN, Integer.MAX_VALUE, null);
        this.getRegistry().register(MAX_BINARY_SIZE + "|MXBS", false, true, false, MAX_BINARY_SIZE_DEFAULT, MIN_BINARY_SIZE_MIN, Integer.MAX_VALUE, null);
        this.getRegistry().register(DETECT_BINARY + "|DBIN", true, true, false, DETECT_BINARY_DEFAULT, null);
    }
}
