/*
 * Builds a tree of value statistics, one node per field, either from scanned JSON-like values or
 * from existing column metadata, and infers a SQL type, length and scale for each node. A scanner
 * feeds each node through recordScalar, recordString, recordNull, recordBoolean,
 * recordArrayLength, recordObject, addKey and putMapEntry. Nodes combine through merge, which
 * folds another profile's counters and children into this one. inferType weighs the per-kind
 * counters against a percentage threshold from TypeMappingOptions to pick the dominant type, and
 * getSqlLength and getSqlScale derive sizes from that choice. toStatsString writes the counters as
 * a comma-separated remark and parseStatistics reads them back; uniqueness tracking runs beside
 * the counters and ends at the first duplicate or untrackable value.
 */
package dratalix.jdbc.pxrest.scanner;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.ColumnField;
import dratalix.autorestphoenix.api.metadata.MetaComplex;
import dratalix.autorestphoenix.api.metadata.MetadataItem;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.jdbc.pxrest.adapter.FieldProfile;
import dratalix.jdbc.pxrest.adapter.RestOperation;
import dratalix.jdbc.pxrest.adapter.ColumnSpec;
import dratalix.jdbc.pxrest.adapter.ListType;

/**
 * Computes statistical load about values scanned in entity samples.
 * 
 * The statistics can be persisted in catalogs into schema "remarks".
 * 
 */
public class ValueProfile implements FieldProfile {

    /**
     * Floors for precision and scale; they apply only when a type is guessed from raw text in
     * inferTypeFromText, not when values are counted.
     */
    private static final int MIN_PRECISION = 10;
    private static final int MIN_SCALE = 10;
    private static final int MIN_TIME_SCALE = 7;

    /**
     * Never null: each constructor replaces a null name with "", and bracketed metadata names are
     * also stored as "".
     */
    private final String name;
    private final String label;
    /**
     * Shared by the whole tree: each child constructor copies the options reference from its
     * parent.
     */
    private final TypeMappingOptions options;
    /**
     * Null only for a root; getPath, isRoot and markResolved walk up this link.
     */
    private final ValueProfile parent;

    /**
     * Starts as Null; inferType begins from this value before combining it with the counted kinds.
     */
    private DataType type = DataType.Null;
    /**
     * Text of the last value given to addField; inferTypeFromText reads it when an optional node
     * has no counts.
     */
    private String rawValue;
    private boolean optional = false;
    /**
     * Only the root's flag is read or written: isRoot and markResolved delegate up to the parent
     * chain.
     */
    private boolean resolved;

    private int nullCount;
    private int emptyCount;
    private int boolCount;
    private int dateCount;

    private int timeCount;
    private int timeScale;
    private int timeZoneCount;

    private int timestampCount;
    private int timestampScale;
    private int timestampZoneCount;

    private int guidCount;
    private int binaryCount;
    /**
     * Integer.MAX_VALUE means no binary value seen yet, so the first Math.min in recordString or
     * merge takes the real length.
     */
    private int minBinaryLength = Integer.MAX_VALUE;
    private int maxBinaryLength;

    private int stringCount;
    /**
     * Same sentinel as minBinaryLength; a profile with no strings reports "-string=*" in
     * toStatsString.
     */
    private int minStringLength = Integer.MAX_VALUE;
    private int maxStringLength;

    private int intCount;
    private int longCount;
    private int doubleCount;
    private int numberCount;
    private int precision;
    private int scale;

    /**
     * Profile of array elements; created lazily by getOrCreateItems or merge.
     */
    private ValueProfile items;
    /**
     * Integer.MAX_VALUE marks "no array recorded"; isList tests exactly this, so lowering it
     * anywhere turns the node into a list.
     */
    private int minSize = Integer.MAX_VALUE;
    private int maxSize;
    private int arrayCount;

    /**
     * Profile of the keys seen by addKey; isMap decides map versus object from its counters.
     */
    private ValueProfile keyType;
    private ValueProfile valueType;

    private int objectCount;
    /**
     * Insertion-ordered, so appendTo and getChildren list fields in the order first seen. Names
     * beginning with "~" act as regex patterns in findChild.
     */
    private Map<String, ValueProfile> children;

    /**
     * Starts true and is only ever cleared, by markAs or by merging a non-unique source.
     */
    private boolean unique = true;
    /**
     * Null until trackValue first stores a short value; markAs drops it once uniqueness is lost.
     */
    private Set<String> uniqueValues = null;

    /** Platform line separator */
    private static final String NEWLINE = System.getProperty("line.separator");
    /** Prints the tree indentation */
    private static final String INDENT = "\u00b7 ";

    /**
     * Root constructor: no parent, label null so getLabel falls back to the name, and resolved
     * state is held here.
     */
    ValueProfile(String name, TypeMappingOptions options) {
        this.parent = null;
        this.options = options;
        this.name = name == null ? "" : name;
        this.label = null;
    }

    /**
     * Child constructor whose label equals its name.
     */
    ValueProfile(String name, ValueProfile parent) {
        this.parent = parent;
        this.options = parent.options;
        this.name = name == null ? "" : name;
        this.label = this.name;
    }

    /**
     * Child constructor with a separate label; addField passes the native type name as the label.
     */
    ValueProfile(String name, String label, ValueProfile parent) {
        this.parent = parent;
        this.options = parent.options;
        this.name = name == null ? "" : name;
        this.label = label == null ? this.name : label;
    }

    /**
     * Root built from an operation's metadata: each field becomes a child profile, list-like
     * fields via the ListType constructor. Children are keyed by their stored name, so two fields
     * with the same name (or two bracketed names, both stored as "") leave only the last one.
     */
    ValueProfile(RestOperation operation, TypeMappingOptions options) {
        this.parent = null;
        this.options = options;
        this.name = "";
        this.label = null;

        // The map is created only when fields exist, so an operation without fields yields a root
        // with null children.
        if (operation.getFields().size() > 0) {
            this.children = new LinkedHashMap<String, ValueProfile>();
        }

        for (ColumnField param : operation.getFields()) {
            ValueProfile stats;
            if (param.isSimple()) {
                stats = new ValueProfile((ColumnSpec) param, this);
            } else {
                stats = new ValueProfile((ListType) param, this);
            }
            this.children.put(stats.name, stats);
        }
    }

    /**
     * Rebuilds a complex profile from list metadata. LIST takes its size range and element
     * profile, MAP its key and value profiles, UDT one child per field.
     */
    private ValueProfile(ListType list, ValueProfile parent) {
        this.parent = parent;
        this.options = parent.options;
        this.name = MetadataItem.isBracketed(list.getName()) ? "" : list.getName();
        this.label = null;

        switch (((MetaComplex) list).kind) {
            case LIST:
                this.type = DataType.List;
                // Integer.MAX_VALUE as lower bound means no range was stored, so the actual list
                // size serves as both minimum and maximum.
                if (list.getLowerBound() == Integer.MAX_VALUE) {
                    this.minSize = list.size();
                    this.maxSize = list.size();
                } else {
                    this.minSize = list.getLowerBound();
                    this.maxSize = list.getUpperBound();
                }
                this.arrayCount = list.getArrayCount();
                this.items = createChild(list.getField(0));
                break;
            case MAP:
                this.type = DataType.Map;
                this.keyType = createChild(list.getField(0));
                this.valueType = createChild(list.getField(1));
                // For maps the value profile is also kept as a child under the value field's name,
                // so getChildren and appendTo still find something.
                this.children = new LinkedHashMap<String, ValueProfile>();
                this.children.put(list.getField(1).getName(), createChild(list.getField(1)));
                break;
            case UDT:
                this.type = DataType.UDT;
                this.children = new LinkedHashMap<String, ValueProfile>();
                this.objectCount = list.getObjectCount();
                for (ColumnField param : list.getFields()) {
                    children.put(param.getName(), createChild(param));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scalar profile from column metadata: a stored census string restores the scanned counters,
     * otherwise the declared type is turned into one synthetic observation.
     */
    private ValueProfile(ColumnSpec column, ValueProfile parent) {
        this.parent = parent;
        this.options = parent.options;
        this.name = MetadataItem.isBracketed(column.getName()) ? "" : column.getName();
        this.label = null;

        DataType target = column.getType().getDataType();
        this.type = target;

        if (column.getCensus() == null) {
            recordLeaf(column);
        } else {
            parseStatistics(column.getCensus());
        }
    }

    /**
     * Records one synthetic observation matching the declared column type, with its precision,
     * scale or length. Variable-length string and binary types have their declared length divided
     * by the configured default size, and their minimum set to 0.
     */
    private final void recordLeaf(ColumnSpec column) {
        switch (column.getType().getDataType()) {
            case Double:
            case Float:
            case Real:
                doubleCount++;
                precision = column.getPrecision();
                scale = column.getScale();
                break;
            case Decimal:
            case Numeric:
                numberCount++;
                precision = column.getPrecision();
                scale = column.getScale();
                break;
            case BigInt:
                longCount++;
                break;
            case Integer:
            case SmallInt:
            case TinyInt:
                intCount++;
                break;
            case Time:
                timeCount++;
                timeScale = column.getScale();
                break;
            case TimeWithTimeZone:
                timeCount++;
                timeZoneCount++;
                timeScale = column.getScale();
                break;
            case Date:
                dateCount++;
                break;
            case Timestamp:
                timestampCount++;
                this.timestampScale = column.getScale();
                break;
            case TimestampWithTimeZone:
                timestampCount++;
                this.timestampScale = column.getScale();
                timestampZoneCount++;
                break;
            case GUID:
                guidCount++;
                break;
            case Binary:
                binaryCount++;
                this.minBinaryLength = column.getLength();
                this.maxBinaryLength = column.getLength();
                break;
            case Bit:
            case Blob:
            case LongVarBinary:
            case VarBinary:
                this.binaryCount++;
                this.minBinaryLength = 0;
                // Integer result after the cast, e.g. a declared length of 200 with a default
                // binary size of 4 gives a maximum of 50.
                this.maxBinaryLength = (int) (column.getLength() / this.options.defaultBinarySize);
                break;
            case Char:
                stringCount++;
                minStringLength = column.getLength();
                maxStringLength = column.getLength();
                break;
            case Clob:
            case LongVarChar:
            case NVarChar:
            case VarChar:
            case VarCharIgnoreCase:
                this.stringCount++;
                this.minStringLength = 0;
                this.maxStringLength = (int) (column.getLength() / this.options.defaultVarcharSize);
                break;
            case Boolean:
                this.boolCount++;
                break;
            case Null:
                nullCount++;
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the scalar or the complex constructor by the field's isSimple flag; used by the
     * metadata constructors.
     */
    private final ValueProfile createChild(ColumnField param) {
        if (param.isSimple()) {
            return new ValueProfile((ColumnSpec) param, this);
        } else {
            return new ValueProfile((ListType) param, this);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getLabel() {
        // Falls back to the name when no label was given, as with the root constructors.
        return this.label == null ? this.name : this.label;
    }

    @Override
    public int getStringCount() {
        return this.stringCount;
    }

    /**
     * Current format conversion options.
     */
    public TypeMappingOptions getOptions() {
        return this.options;
    }

    /**
     * Describe reusable child object.
     */
    final void recordObject() {
        // An object is never a candidate for uniqueness, so the node stops tracking distinct
        // values.
        objectCount++;
        this.markAs(ProfileEvent.OBJECT);
    }

    /**
     * Describe candidate array. The length range is tracked.
     * 
     * @param arrayLength
     *            Number of elements in array.
     */
    final void recordArrayLength(int arrayLength) {
        // Minimum and maximum are folded over all arrays seen; e.g. lengths 3 then 1 then 5 give
        // minSize 1 and maxSize 5, and isList becomes true after the first call.
        arrayCount++;
        minSize = Math.min(minSize, arrayLength);
        maxSize = Math.max(maxSize, arrayLength);
        this.markAs(ProfileEvent.ARRAY);
    }

    /**
     * Describe null value.
     */
    final void recordNull() {
        // Counts the null and ends uniqueness tracking, as a null cannot serve as a distinct key.
        nullCount++;
        this.markAs(ProfileEvent.NULL);
    }

    /**
     * Were null values seen?
     * 
     * @return <code>true</code> when nulls found
     */
    public boolean hasNulls() {
        return nullCount > 0;
    }

    /**
     * Describe true/false value.
     */
    final void recordBoolean() {
        // Booleans take at most two values, so uniqueness tracking stops here too.
        boolCount++;
        this.markAs(ProfileEvent.BOOLEAN);
    }

    /**
     * Creates the element profile only when asked with true; with false it returns the existing
     * profile, which may be null.
     */
    public ValueProfile getOrCreateItems(boolean isOptional) {
        if (this.items == null && isOptional) {
            this.items = new ValueProfile("", this);
        }
        return this.items;
    }

    /**
     * Array name and column statistics list.
     */
    @Override
    public String toString() {
        // Level Integer.MIN_VALUE keeps every level negative through the recursion, so appendTo
        // adds no line breaks.
        StringBuilder builder = new StringBuilder();
        try {
            appendTo(builder, Integer.MIN_VALUE);
        } catch (Exception e) {
            // Just for protection for recursion issues.
            builder.append('\u00a6').append(e.toString()).append('\u00a6');
        }
        return builder.toString();
    }

    /**
     * Level 0 makes appendTo put each nested element on its own line, indented by depth with
     * INDENT.
     */
    public String toText() {
        StringBuilder builder = new StringBuilder();
        this.appendTo(builder, 0);
        return builder.toString();
    }

    /**
     * Name path for exceptions and data lineage.
     * 
     * @return Field name in JSON paths format
     */
    private final String getPath() {
        // Joins names from the root down with '/'; e.g. root "" with child "items" holding child
        // "id" gives "/items/id".
        if (parent != null) {
            return parent.getPath() + '/' + this.name;
        } else {
            return this.name;
        }
    }

    /**
     * Writes the path in quotes, then the structure: lists as [items], maps as <key,value>,
     * objects as {"name":child,...}, scalars as (type:length.scale). The checks run in the order
     * isList, isMap, isObject, matching the precedence used by inferType. Line breaks and
     * indentation are added only when level is at least 0.
     */
    private final void appendTo(StringBuilder builder, int level) {
        builder.append('\'').append(getPath()).append('\'');
        if (isList()) {
            builder.append('[');
            if (items != null) {
                if (level >= 0)
                    builder.append(NEWLINE);
                builder.append(Strings.repeat(level + 1, INDENT));
                items.appendTo(builder, level + 1);
                if (level >= 0) {
                    builder.append(NEWLINE);
                    builder.append(Strings.repeat(level, INDENT));
                }
            }
            builder.append(']');
        } else if (isMap()) {
            builder.append('<');
            if (level >= 0) {
                builder.append(NEWLINE);
                builder.append(Strings.repeat(level + 1, INDENT));
            }
            if (this.keyType == null) {
                builder.append("null");
            } else {
                // Key and value go two levels deeper than this node, while the indentation written
                // before them uses one level.
                this.keyType.appendTo(builder, level + 1 + 1);
            }
            builder.append(',');
            if (level >= 0) {
                builder.append(NEWLINE);
                builder.append(Strings.repeat(level + 1, INDENT));
            }
            if (this.valueType == null) {
                builder.append("null");
            } else {
                this.valueType.appendTo(builder, level + 1 + 1);
            }
            if (level >= 0) {
                builder.append(NEWLINE);
                builder.append(Strings.repeat(level, INDENT));
            }
            builder.append('>');
        } else if (this.isObject()) {
            builder.append('{');
            if (children != null) {
                if (level >= 0)
                    builder.append(NEWLINE);
                boolean first = true;
                for (Map.Entry<String, ValueProfile> entry : children.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(',');
                        if (level >= 0) {
                            builder.append(NEWLINE);
                        }
                    }
                    builder.append(Strings.repeat(level + 1, INDENT));
                    builder.append('"' + entry.getKey() + "\":");
                    ValueProfile value = entry.getValue();
                    value.appendTo(builder, level + 1);
                }
                if (level >= 0) {
                    builder.append(NEWLINE);
                    builder.append(Strings.repeat(level, INDENT));
                }
            }
            builder.append('}');
        } else {
            // Each scalar line reruns inferType, so the printed type, length and scale reflect the
            // counters at print time.
            DataType type = this.inferType();
            int length = getSqlLength();
            int sc = getSqlScale();
            builder.append('(').append(type).append(':').append(length).append('.').append(sc).append(')');
        }
    }

    public ValueProfile getKeyType() {
        return this.keyType;
    }

    public ValueProfile getValueType() {
        return this.valueType;
    }

    /**
     * Lower range for lists of objects.
     * 
     * @return Minimum number of elements in array.
     */
    public int getMinSize() {
        return minSize;
    }

    /**
     * Upper range for lists of objects.
     * 
     * @return Maximum number of elements in array.
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Number of examined arrays.
     * 
     * @return The array count.
     */
    public int getArrayCount() {
        return arrayCount;
    }

    /**
     * Number of examined objects.
     * 
     * @return The object count.
     */
    public int getObjectCount() {
        return this.objectCount;
    }

    /**
     * Overwritten on every addField call for the same child, so only the last raw value is kept.
     */
    final void setRawValue(String value) {
        this.rawValue = value;
    }

    public String getRawValue() {
        return this.rawValue;
    }

    final void setOptional(boolean value) {
        this.optional = value;
    }

    public boolean isOptional() {
        return this.optional;
    }

    /**
     * Asks the topmost ancestor, so every node in the tree answers from the same flag.
     */
    public boolean isRoot() {
        if (parent == null) {
            return this.resolved;
        } else {
            return parent.isRoot();
        }
    }

    /**
     * Sets the flag on the topmost ancestor; calling it on any node marks the whole tree.
     */
    public void markResolved() {
        if (parent == null) {
            this.resolved = true;
        } else {
            parent.markResolved();
        }
    }

    /**
     * Writes one scale into the numeric, time and timestamp fields, so whichever type inferType
     * later picks has that scale.
     */
    final void setDefaultScale(int value) {
        this.scale = value;
        this.timeScale = value;
        this.timestampScale = value;
    }

    final void setType(DataType type) {
        this.type = type;
    }

    /**
     * Stores the inferred type in the type field, which the next inferType then starts from.
     */
    public DataType resolveType() {
        type = inferType();
        return type;
    }

    /**
     * Guesses a type from a single raw value, trying date, time, timestamp, GUID and number in
     * that order and stopping at the first match. Any other text gives VarChar. Matches raise the
     * scale and precision fields to at least their floors; e.g. a time with scale 3 sets timeScale
     * to 7.
     */
    private final DataType inferTypeFromText() {
        TypeInfo typed;
        typed = ValueTypeScanner.scanDate(rawValue);
        if (typed != null) {
            return typed.type;
        }
        typed = ValueTypeScanner.scanTime(rawValue);
        if (typed != null) {
            // Tracks the maximal scale.
            this.timeScale = Math.max(MIN_TIME_SCALE, typed.scale);
            return typed.type;
        }
        typed = ValueTypeScanner.scanTimestamp(rawValue, this.options);
        if (typed != null) {
            this.timestampScale = Math.max(MIN_TIME_SCALE, typed.scale);
            return typed.type;
        }
        typed = ValueTypeScanner.scanGuid(rawValue);
        if (typed != null) {
            return typed.type;
        }
        typed = ValueTypeScanner.scanNumber(rawValue);
        if (typed != null) {
            // For a number with precision 4 this gives 10; scale is raised only for the Double
            // case.
            this.precision = Math.max(MIN_PRECISION, typed.precision);
            if (typed.type == DataType.Double) {
                this.scale = Math.max(MIN_SCALE, typed.scale);
            }
            return typed.type;
        }
        return DataType.VarChar;
    }

    /**
     * Describes the average value content for the column in the object stream
     * scanned. Assume the SQL JDBC data type that is inferred from the JSON
     * values scanned.
     * 
     * @return The dominant SQL JDBC data type.
     */
    private final DataType inferType() {
        // Starts from the stored type, so a type set by setType or by column metadata takes part
        // in every combine below.
        DataType inferred = this.type;

        // Shortcut: complex types must be reflected by primary type.
        if (isList()) {
            return DataType.List;
        }
        if (isMap()) {
            return DataType.Map;
        }
        if (isObject()) {
            return DataType.UDT;
        }

        // Sum of all scalar kinds seen; it is the base for the threshold percentage.
        int total = nullCount + emptyCount + boolCount + dateCount + timeCount + timestampCount + guidCount
                + binaryCount + stringCount + intCount + longCount + doubleCount + numberCount;
        // An optional node with no counts, such as one created by addField, is typed from its raw
        // text instead.
        if (total == 0 && this.isOptional()) {
            // Optional columns without scanned values are typed from their raw text.
            return this.inferTypeFromText();
        }

        // Percentage of the total, truncated; e.g. 10 values with a threshold option of 20 gives
        // 2, so a kind needs at least 3 values to take part. With a total of 0 the threshold is 0
        // and no kind passes.
        int threshold = (int) (total * this.options.threshold / 100.0);

        if (boolCount > threshold) {
            inferred = DataType.combine(inferred, DataType.Boolean);
        }

        if (dateCount > threshold) {
            inferred = DataType.combine(inferred, DataType.Date);
        }
        if (timeCount > threshold) {
            DataType proposed;
            // Time-zone types are proposed only if at least one zoned value was seen and the
            // options allow zoned types.
            if (this.timeZoneCount > 0 && options.useTzTypes) {
                proposed = DataType.TimeWithTimeZone;
            } else {
                proposed = DataType.Time;
            }
            inferred = DataType.combine(inferred, proposed);
        }
        if (timestampCount > threshold) {
            DataType proposed;
            if (this.timestampZoneCount > 0 && options.useTzTypes) {
                proposed = DataType.TimestampWithTimeZone;
            } else {
                proposed = DataType.Timestamp;
            }
            inferred = DataType.combine(inferred, proposed);
        }

        if (guidCount > threshold) {
            inferred = DataType.combine(inferred, DataType.GUID);
        }
        if (binaryCount > threshold) {
            DataType proposed;
            // Long types are chosen when the largest value reaches the configured maximum size;
            // the fixed-width branch never applies because isFixedWidth returns false.
            if (maxBinaryLength >= options.maxBinarySize) {
                proposed = DataType.LongVarBinary;
            } else if (isFixedWidth(minBinaryLength, maxBinaryLength, binaryCount)) {
                proposed = DataType.Binary;
            } else {
                proposed = DataType.VarBinary;
            }
            inferred = DataType.combine(inferred, proposed);
        }

        if (stringCount > threshold) {
            DataType proposed;
            if (maxStringLength >= options.maxVarcharSize) {
                proposed = DataType.LongVarChar;
            } else if (isFixedWidth(minStringLength, maxStringLength, stringCount)) {
                proposed = DataType.Char;
            } else {
                proposed = DataType.VarChar;
            }
            inferred = DataType.combine(inferred, proposed);
        }

        if (intCount > threshold) {
            inferred = DataType.combine(inferred, DataType.Integer);
        }
        if (longCount > threshold) {
            inferred = DataType.combine(inferred, DataType.BigInt);
        }
        if (doubleCount > threshold) {
            inferred = DataType.combine(inferred, DataType.Double);
        }
        if (numberCount > threshold) {
            inferred = DataType.combine(inferred, DataType.Decimal);
        }

        // A node with no qualifying kind and a Null start type becomes VarChar, so callers never
        // receive Null from here.
        if (inferred == DataType.Null) {
            inferred = DataType.VarChar;
        }

        return inferred;
    }

    /**
     * Fixed-width types are never inferred.
     */
    private final boolean isFixedWidth(int minLength, int maxLength, int count) {
        return false;
    }

    /**
     * Determines the optimum scaling size for a SQL datatype in this profile.
     * The size of <code>BINARY, VARBINARY, CHAR, VARCHAR</code> data types
     * already have the maximum length. Temporal types derived their fixed length
     * according to radix. Numeric types already have defined precision. The
     * scale is undefined for non-numeric types.
     * 
     * @return The maximum size to match the run-time data in all members of this
     *         catalog. Or <code>0</code> if some lengths are unaffected by the
     *         values.
     */
    public int getSqlLength() {
        // Length follows the inferred type: the largest value for binary and string types (at
        // least 1), 16 for GUID, the text width of the temporal formats, precision for decimals,
        // and 0 otherwise.
        int length;
        switch (this.inferType()) {
            case Binary:
            case VarBinary:
            case LongVarBinary:
            case Blob:
                length = Math.max(1, this.maxBinaryLength);
                break;
            case Bit:
                length = 1;
                break;
            case Char:
            case VarChar:
            case VarCharIgnoreCase:
            case NVarChar:
            case LongVarChar:
            case Clob:
                length = Math.max(1, this.maxStringLength);
                break;
            case GUID:
                length = 16;
                break;
            case Date:
                // 0000-00-00
                length = 10;
                break;
            case Time:
                // 00:00:00.
                if (this.timeScale == 0) {
                    length = 8;
                } else {
                    // Eight characters for hh:mm:ss, one for the dot, plus the fraction digits;
                    // e.g. scale 3 gives 12.
                    length = this.timeScale + 9;
                }
                break;
            case TimeWithTimeZone:
                // 00:00:00.000+00:00
                if (this.timeScale == 0) {
                    length = 14;
                } else {
                    // Adds the six characters of a +hh:mm offset to the plain time width; e.g.
                    // scale 3 gives 18.
                    length = this.timeScale + 15;
                }
                break;
            case Timestamp:
                // 0000-00-00 00:00:00.
                if (this.timestampScale == 0) {
                    length = 19;
                } else {
                    // Nineteen characters for date and time, one for the dot, plus the fraction
                    // digits; e.g. scale 6 gives 26.
                    length = this.timestampScale + 20;
                }
                break;
            case TimestampWithTimeZone:
                // 0000-00-00 00:00:00.000+00:00
                if (this.timestampScale == 0) {
                    length = 25;
                } else {
                    // Adds the six-character offset; e.g. scale 3 gives 29.
                    length = this.timestampScale + 26;
                }
                break;
            case Decimal:
            case Numeric:
                // Number with precision and scale.
                length = this.precision;
                break;
            default:
                // No effect.
                length = 0;
                break;
        }
        return length;
    }

    /**
     * Scale is non-zero only for time, timestamp and decimal types, each reading its own scale
     * field.
     */
    public int getSqlScale() {
        int scale;
        switch (this.inferType()) {
            case Time:
            case TimeWithTimeZone:
                scale = this.timeScale;
                break;
            case Timestamp:
            case TimestampWithTimeZone:
                scale = this.timestampScale;
                break;
            case Decimal:
            case Numeric:
                scale = this.scale;
                break;
            default:
                scale = 0;
                break;
        }
        return scale;
    }

    /**
     * Does the profile describe arrays?
     * 
     * @return <code>true</code> when array lengths were recorded
     */
    public boolean isList() {
        // Tests the sentinel: any recorded or merged array length, including 0, makes the node a
        // list.
        return this.minSize != Integer.MAX_VALUE;
    }

    /**
     * A node is a map only if it is not a list, has a key profile, and its keys fall into exactly
     * one of the kinds weighted 1. Null, empty, boolean or plain-string keys add 2, so the sum
     * cannot be 1. For example, keys "1" and "2" count as integers and give a map, while "name"
     * counts as a string and leaves an object.
     */
    public boolean isMap() {
        if (!this.isList() && this.keyType != null) {
            int types = 0;
            types += this.keyType.nullCount > 0 ? 2 : 0;
            types += this.keyType.emptyCount > 0 ? 2 : 0;
            types += this.keyType.boolCount > 0 ? 2 : 0;
            types += this.keyType.stringCount > 0 ? 2 : 0;
            types += this.keyType.intCount > 0 || this.keyType.longCount > 0 || this.keyType.doubleCount > 0
                    || this.keyType.numberCount > 0 ? 1 : 0;
            types += this.keyType.dateCount > 0 ? 1 : 0;
            types += this.keyType.timeCount > 0 ? 1 : 0;
            types += this.keyType.timestampCount > 0 ? 1 : 0;
            types += this.keyType.guidCount > 0 ? 1 : 0;
            return types == 1;
        } else {
            return false;
        }
    }

    public boolean isObject() {
        if (!this.isList() && !this.isMap()) {
            // Either recorded objects or any children make an object, including children created
            // by addKey or addField.
            return this.objectCount > 0 || this.children != null;
        } else {
            return false;
        }
    }

    public boolean isScalar() {
        return !this.isList() && !this.isMap() && !this.isObject();
    }

    /**
     * Records the key in the key profile, which isMap inspects, and ensures a child exists for it.
     * A key matched by a "~" pattern child reuses that child instead of adding a new one.
     */
    final void addKey(String key) {
        if (this.keyType == null) {
            this.keyType = new ValueProfile("", this);
        }
        this.keyType.recordString(key);

        if (children == null) {
            children = new LinkedHashMap<String, ValueProfile>();
        }
        if (findChild(key) == null) {
            ValueProfile child = new ValueProfile(key, this);
            children.put(key, child);
        }
    }

    /**
     * Looks up an exact name first, then tries children whose names start with "~" as regular
     * expressions on the whole key, in insertion order. E.g. a child named "~\d+" answers for key
     * "42".
     */
    private final ValueProfile findChild(String key) {
        if (this.children == null) {
            return null;
        }
        
        ValueProfile child = children.get(key);
        if (child != null) {
            return child;
        }
        
        for (ValueProfile pattern : children.values()) {
            if (pattern.getName().startsWith("~")) {
                String regex = pattern.getName().substring(1);
                if (Pattern.matches(regex, key)) {
                    return pattern;
                }
            }
        }
        
        return null; 
    }
    
    /**
     * Folds the entry's value into the shared value profile and into the child that addKey created
     * for the same key, so addKey must run first for each key.
     */
    final void putMapEntry(String key, ValueProfile value) {
        if (this.valueType == null) {
            this.valueType = new ValueProfile(key, this);
        }
        this.valueType.merge(value);

        if (children == null) {
            children = new LinkedHashMap<String, ValueProfile>();
        }
        findChild(key).merge(value);
    }

    /**
     * Adds counters, takes the min and max of ranges and the max of precision and scales, and
     * recurses into items, key, value and children. Children are matched by findChild, so pattern
     * children absorb the source's matching keys. Uniqueness survives only when both sides are
     * unique.
     */
    final void merge(ValueProfile source) {
        this.nullCount += source.nullCount;
        this.emptyCount += source.emptyCount;

        this.boolCount += source.boolCount;
        this.dateCount += source.dateCount;
        this.timeCount += source.timeCount;
        this.timeScale = Math.max(this.timeScale, source.timeScale);
        this.timeZoneCount += source.timeZoneCount;
        this.timestampCount += source.timestampCount;
        this.timestampScale = Math.max(this.timestampScale, source.timestampScale);
        this.timestampZoneCount += source.timestampZoneCount;
        this.guidCount += source.guidCount;
        this.binaryCount += source.binaryCount;
        this.minBinaryLength = Math.min(this.minBinaryLength, source.minBinaryLength);
        this.maxBinaryLength = Math.max(this.maxBinaryLength, source.maxBinaryLength);
        this.stringCount += source.stringCount;
        this.minStringLength = Math.min(this.minStringLength, source.minStringLength);
        this.maxStringLength = Math.max(this.maxStringLength, source.maxStringLength);
        this.intCount += source.intCount;
        this.longCount += source.longCount;
        this.doubleCount += source.doubleCount;
        this.numberCount += source.numberCount;
        this.precision = Math.max(this.precision, source.precision);
        this.scale = Math.max(this.scale, source.scale);

        this.minSize = Math.min(this.minSize, source.minSize);
        this.maxSize = Math.max(this.maxSize, source.maxSize);
        this.arrayCount += source.arrayCount;

        this.objectCount += source.objectCount;
        this.unique &= source.unique;

        if (source.items != null) {
            if (items == null) {
                items = new ValueProfile("", this);
            }
            items.merge(source.items);
        }

        if (source.keyType != null) {
            if (keyType == null) {
                // A new key or value profile takes the source's name so paths stay readable.
                keyType = new ValueProfile(source.keyType.name, this);
            }
            keyType.merge(source.keyType);
        }

        if (source.valueType != null) {
            if (valueType == null) {
                valueType = new ValueProfile(source.valueType.name, this);
            }
            valueType.merge(source.valueType);
        }

        if (unique) {
            if (source.uniqueValues != null) {
                if (uniqueValues == null) {
                    // The source's set is assigned directly rather than copied.
                    uniqueValues = source.uniqueValues;
                } else {
                    uniqueValues.addAll(source.uniqueValues);
                }
            }
        } else {
            // Once either side has lost uniqueness, the distinct-value set is dropped.
            this.markAs(ProfileEvent.SPLICED);
        }

        if (source.children != null) {
            if (children == null) {
                children = new LinkedHashMap<String, ValueProfile>();
            }
            for (Map.Entry<String, ValueProfile> entry : source.children.entrySet()) {
                ValueProfile child = findChild(entry.getKey());
                if (child == null) {
                    child = new ValueProfile(entry.getKey(), this);
                    children.put(entry.getKey(), child);
                }
                child.merge(entry.getValue());
            }
        }
    }

    public boolean hasSingleChild() {
        // Same precedence as getSingleChild: list with items, then map, then an object with
        // exactly one child.
        return this.isList() && this.items != null || this.isMap() || this.isObject() && children != null && children.size() == 1;
    }

    public ValueProfile getSingleChild() {
        if (this.isList() && this.items != null) {
            return this.items;
        }
        if (this.isMap()) {
            // For a map the single child is the shared value profile, not the per-key children.
            return this.valueType;
        }
        if (this.isObject() && children != null && children.size() == 1) {
            return children.values().iterator().next();
        }
        return null;
    }

    /**
     * Returns a fresh one-element list for lists and maps, the live children view for objects, and
     * null when there is nothing to return.
     */
    public Collection<ValueProfile> getChildren() {
        if (this.isList() && this.items != null) {
            List<ValueProfile> bag = new LinkedList<ValueProfile>();
            bag.add(this.items);
            return bag;
        } else if (this.isMap()) {
            List<ValueProfile> bag = new LinkedList<ValueProfile>();
            bag.add(this.valueType);
            return bag;
        } else if (this.isObject() && children != null && children.size() > 0) {
            return children.values();
        } else {
            return null;
        }
    }

    /**
     * Adds metadata-style fields: a list passes them to its element profile (created if needed),
     * otherwise a child is created once per name as optional VarChar with the native type as
     * label. Only the raw value changes on repeated calls.
     */
    final void addField(String name, String nativeType, String rawValue) {
        if (this.isList()) {
            getOrCreateItems(true).addField(name, nativeType, rawValue);
        } else {
            if (children == null) {
                children = new LinkedHashMap<String, ValueProfile>();
            }
    
            ValueProfile child = children.get(name);
            if (child == null) {
                child = new ValueProfile(name, nativeType, this);
                child.setType(DataType.VarChar);
                child.setOptional(true);
                children.put(name, child);
            }
    
            child.setRawValue(rawValue);
        }
    }

    /**
     * Describe an unquoted scalar value: the literals true, false and null, or
     * a number.
     */
    final void recordScalar(CharSequence value) {
        // Checks the four- and five-letter literals one character at a time, then falls back to
        // number scanning.
        TypeInfo typed;

        // Recognize 'true', 'null' and 'false' literals.
        if (value.length() == 4) {
            if (value.charAt(0) == 't') {
                if (value.charAt(1) == 'r') {
                    if (value.charAt(2) == 'u') {
                        if (value.charAt(3) == 'e') {
                            boolCount++;
                            this.markAs(ProfileEvent.TRUE);
                            return;
                        }
                    }
                }
            } else if (value.charAt(0) == 'n') {
                if (value.charAt(1) == 'u') {
                    if (value.charAt(2) == 'l') {
                        if (value.charAt(3) == 'l') {
                            nullCount++;
                            this.markAs(ProfileEvent.NULL);
                            return;
                        }
                    }
                }
            }
        }
        if (value.length() == 5) {
            if (value.charAt(0) == 'f') {
                if (value.charAt(1) == 'a') {
                    if (value.charAt(2) == 'l') {
                        if (value.charAt(3) == 's') {
                            if (value.charAt(4) == 'e') {
                                boolCount++;
                                this.markAs(ProfileEvent.FALSE);
                                return;
                            }
                        }
                    }
                }
            }
        }

        // Numbers update the precision maximum; only non-integral numbers update scale. Each
        // numeric value is offered to uniqueness tracking.
        typed = ValueTypeScanner.scanNumber(value);
        if (typed != null) {
            precision = Math.max(precision, typed.precision);
            if (typed.type == DataType.Integer) {
                intCount++;
                trackValue(value);
            } else if (typed.type == DataType.BigInt) {
                longCount++;
                trackValue(value);
            } else {
                // Must be floating point.
                scale = Math.max(scale, typed.scale);
                if (typed.type == DataType.Double) {
                    doubleCount++;
                } else {
                    numberCount++;
                }
                trackValue(value);
            }
        } else {
            // Not a recognized literal.
            this.markAs(ProfileEvent.UNQUOTED);
        }
    }

    /**
     * Describe string value and recognize timestamps, dates, binaries.
     * 
     * @param value
     *            String value
     */
    final void recordString(CharSequence value) {
        // Empty text is counted apart and ends uniqueness. Other text widens the string length
        // range first, so dates and numbers also shape minStringLength and maxStringLength.
        TypeInfo typed;

        if (value.length() == 0) {
            emptyCount++;
            this.markAs(ProfileEvent.EMPTY);
            return;
        } else {
            this.minStringLength = Math.min(this.minStringLength, value.length());
            this.maxStringLength = Math.max(this.maxStringLength, value.length());
        }

        // Date, time and timestamp checks run in that order and the first match wins; time and
        // timestamp also raise their scale maximum and count zoned values.
        typed = ValueTypeScanner.scanDate(value);
        if (typed != null) {
            dateCount++;
            trackValue(value);
            return;
        }
        typed = ValueTypeScanner.scanTime(value);
        if (typed != null) {
            timeCount++;
            this.timeScale = Math.max(this.timeScale, typed.scale);
            if (typed.type == DataType.TimeWithTimeZone) {
                timeZoneCount++;
            }
            trackValue(value);
            return;
        }
        typed = ValueTypeScanner.scanTimestamp(value, this.options);
        if (typed != null) {
            timestampCount++;
            this.timestampScale = Math.max(this.timestampScale, typed.scale);
            if (typed.type == DataType.TimestampWithTimeZone) {
                timestampZoneCount++;
            }
            trackValue(value);
            return;
        }

        // GUID and binary checks run only when the options enable binary detection; otherwise such
        // text falls through to number or plain string.
        if (options.detectBinary) {
            // Scan GUID only when binary values are enabled.
            typed = ValueTypeScanner.scanGuid(value);
            if (typed != null) {
                guidCount++;
                trackValue(value);
                return;
            }

            typed = ValueTypeScanner.scanBinary(value);
            // Binary is accepted only when the scanner reports a scale of at least 2 or the text
            // has at least 64 characters; shorter text falls through to number or string.
            if (typed != null && (typed.scale >= 2 || value.length() >= 64)) {
                binaryCount++;
                this.minBinaryLength = Math.min(this.minBinaryLength, typed.precision);
                this.maxBinaryLength = Math.max(this.maxBinaryLength, typed.precision);
                this.markAs(ProfileEvent.BINARY);
                return;
            }
        }

        // Tracked before the number check, so numeric and plain strings both take part in
        // uniqueness.
        trackValue(value);
        typed = ValueTypeScanner.scanNumber(value);
        if (typed != null) {
            precision = Math.max(precision, typed.precision);
            if (typed.type == DataType.Integer) {
                intCount++;
            } else if (typed.type == DataType.BigInt) {
                longCount++;
            } else {
                // Must be floating point.
                scale = Math.max(scale, typed.scale);
                if (typed.type == DataType.Double) {
                    doubleCount++;
                } else {
                    numberCount++;
                }
            }

        } else {
            // Plain string value.
            stringCount++;
        }
    }

    /**
     * Ouputs statistics encoded in JSON schema remarks field. Only non-zero
     * values emitted. Booleans are implied
     * 
     * @return The attribute
     */
    public StringBuilder toStatsString() {
        // Writes name=value pairs joined by commas, skipping zeros; e.g. three strings of lengths
        // 2 to 9 give "string=3,-string=2,+string=9". Integer.MAX_VALUE, such as an untouched
        // minimum length, is written as '*'. "dups=1" appears only after uniqueness is lost.
        StringBuilder value = new StringBuilder();
        this.appendStat(value, "null", nullCount);
        this.appendStat(value, "empty", emptyCount);

        this.appendStat(value, "bool", boolCount);
        this.appendStat(value, "date", dateCount);

        this.appendStat(value, "time", timeCount);
        this.appendStat(value, "#time", timeScale);
        this.appendStat(value, "@time", timeZoneCount);

        this.appendStat(value, "stamp", timestampCount);
        this.appendStat(value, "#stamp", timestampScale);
        this.appendStat(value, "@stamp", timestampZoneCount);

        this.appendStat(value, "guid", guidCount);

        this.appendStat(value, "binary", binaryCount);
        this.appendStat(value, "-binary", minBinaryLength);
        this.appendStat(value, "+binary", maxBinaryLength);

        this.appendStat(value, "string", stringCount);
        this.appendStat(value, "-string", minStringLength);
        this.appendStat(value, "+string", maxStringLength);

        this.appendStat(value, "int", intCount);
        this.appendStat(value, "long", longCount);
        this.appendStat(value, "double", doubleCount);
        this.appendStat(value, "number", numberCount);
        this.appendStat(value, "precision", precision);
        this.appendStat(value, "scale", scale);

        this.appendStat(value, "dups", unique ? 0 : 1);
        return value;
    }

    /**
     * Zero values are omitted, which is why parseStatistics first resets every field to 0.
     */
    private final StringBuilder appendStat(StringBuilder builder, String name, int value) {
        if (value != 0) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(name).append('=');
            if (value == Integer.MAX_VALUE) {
                builder.append('*');
            } else {
                builder.append(value);
            }
        }
        return builder;
    }

    /**
     * Reads a remark written by toStatsString back into the counters. All scalar counters and
     * length ranges are reset to 0 first, so missing names stay 0, while array sizes and object
     * counts are left unchanged. Unknown names are ignored, and "dups" with any value clears
     * uniqueness.
     */
    public void parseStatistics(String stats) {
        // Default = not available. No effect.
        this.nullCount = 0;
        this.emptyCount = 0;

        this.boolCount = 0;
        this.dateCount = 0;

        this.timeCount = 0;
        this.timeScale = 0;
        this.timeZoneCount = 0;

        this.timestampCount = 0;
        this.timestampScale = 0;
        this.timestampZoneCount = 0;

        this.guidCount = 0;
        this.binaryCount = 0;
        this.minBinaryLength = 0;
        this.maxBinaryLength = 0;

        this.stringCount = 0;
        this.minStringLength = 0;
        this.maxStringLength = 0;

        this.intCount = 0;
        this.longCount = 0;
        this.doubleCount = 0;
        this.numberCount = 0;
        this.precision = 0;
        this.scale = 0;
        this.unique = true;

        for (String en : Strings.split(stats, ',')) {
            // A trailing '*' stands for an unbounded value.
            int eq;
            int count;
            // A plain entry like "int=4" is split at '=' and its number parsed; a non-numeric
            // value makes Integer.parseInt throw.
            if (en.charAt(en.length() - 1) != '*') {
                eq = en.indexOf('=');
                count = Integer.parseInt(en.substring(eq + 1));
            } else {
                eq = en.length();
                count = Integer.MAX_VALUE;
            }
            switch (en.substring(0, eq)) {
                case "null":
                    this.nullCount = count;
                    break;
                case "empty":
                    this.emptyCount = count;
                    break;
                case "bool":
                    this.boolCount = count;
                    break;
                case "date":
                    this.dateCount = count;
                    break;
                case "time":
                    this.timeCount = count;
                    break;
                case "#time":
                    this.timeScale = count;
                    break;
                case "@time":
                    this.timeZoneCount = count;
                    break;
                case "stamp":
                    this.timestampCount = count;
                    break;
                case "#stamp":
                    this.timestampScale = count;
                    break;
                case "@stamp":
                    this.timestampZoneCount = count;
                    break;
                case "guid":
                    this.guidCount = count;
                    break;
                case "binary":
                    this.binaryCount = count;
                    break;
                case "-binary":
                    this.minBinaryLength = count;
                    break;
                case "+binary":
                    this.maxBinaryLength = count;
                    break;
                case "string":
                    this.stringCount = count;
                    break;
                case "-string":
                    this.minStringLength = count;
                    break;
                case "+string":
                    this.maxStringLength = count;
                    break;
                case "int":
                    this.intCount = count;
                    break;
                case "long":
                    this.longCount = count;
                    break;
                case "double":
                    this.doubleCount = count;
                    break;
                case "number":
                    this.numberCount = count;
                    break;
                case "precision":
                    this.precision = count;
                    break;
                case "scale":
                    this.scale = count;
                    break;
                case "dups":
                    this.unique = false;
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isUnique() {
        return unique;
    }

    /**
     * The event is not stored; every call ends uniqueness and frees the distinct-value set.
     */
    private final void markAs(ProfileEvent evt) {
        this.unique = false;
        uniqueValues = null;
    }

    /**
     * Keeps a set of distinct short values to find duplicates. Empty values or values over 36
     * characters end tracking, and the first value seen twice ends it too.
     */
    private final void trackValue(CharSequence value) {
        if (!this.unique) {
            // Duplicates are already known, no need to track.
            return;
        }
        if (value.length() == 0) {
            this.markAs(ProfileEvent.EMPTY);
        } else if (value.length() > 36) {
            // Only short values are tracked.
            this.markAs(ProfileEvent.TOOBIG);
        } else {
            String str = value.toString();
            if (uniqueValues != null && uniqueValues.contains(str)) {
                // Mark whether we have even a single duplicate.
                this.markAs(ProfileEvent.DUPLICATE);
            } else {
                if (uniqueValues == null) {
                    uniqueValues = new HashSet<String>();
                }
                // The set stops growing after 101 entries, so later values are checked only
                // against those already stored.
                if (uniqueValues.size() <= 100) {
                    uniqueValues.add(str);
                }
            }
        }
    }

    /**
     * Internal analyser notifications for events.
     */
    private enum ProfileEvent {
        // Structured motifs.
        OBJECT, ARRAY,
        // Scalar types.
        NULL, BOOLEAN,
        // Scalar and value states.
        UNQUOTED, TRUE, FALSE, BINARY, EMPTY,
        // Uniqueness tracking.
        TOOBIG, DUPLICATE, SPLICED
    }
}
