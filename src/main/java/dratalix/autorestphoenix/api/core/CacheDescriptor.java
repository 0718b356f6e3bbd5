/*
 * Describes how one table is cached: the source table, an optional SQL filter, the refresh
 * interval, persistence, initial-check, refresh and call-limit modes, and any referencing tables.
 * Each setting keeps its raw value, where 0 or -1 means "use the default", and the getEffective*
 * methods turn that marker into a real value. toCreateSql writes only the settings that were set
 * into a CREATE CACHE statement. remap rebinds the tables to another Context, and copy makes a
 * shallow duplicate that shares the maps and the definition.
 */
package dratalix.autorestphoenix.api.core;

import java.util.HashMap;
import java.util.Map;

import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.metadata.Context;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.sql.ConnectionManager;
import dratalix.autorestphoenix.sql.SqlConnection;
import dratalix.autorestphoenix.sql.SqlIdentifiers;
import dratalix.autorestphoenix.api.io.TableDefinition;

public class CacheDescriptor {

	static String revision = "$Revision: #3 $";
	
	/**
	 * Shared numeric codes: the persist and check constants reuse them, so PERSIST_MEMORY and
	 * CHECK_ON_FIRST_CONNECT are both 2, and values are only comparable within one setting.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	
	public static final int PERSIST_NONE = MODE_NONE;
	public static final int PERSIST_TEMPORARY = MODE_ONE;
	public static final int PERSIST_MEMORY = MODE_TWO;
	/**
	 * Disk persistence has no MODE_ counterpart, so it takes the next code, 3.
	 */
	public static final int PERSIST_DISK = 3;
	
	// Cache initial check mode
	public static final int CHECK_NONE = MODE_NONE;
	public static final int CHECK_FIRST_USE = MODE_ONE;
	public static final int CHECK_ON_FIRST_CONNECT = MODE_TWO;

public static final int EVENT_NONE = 0;
public static final int EVENT_INSERT = 1;
public static final int EVENT_UPDATE = 2;
public static final int EVENT_DELETE = 3;
public static final int EVENT_REFRESH = 4;
	
	// 12 hours.
	public static final int DEFAULT_REFRESH_MINUTES = 720;
	/**
	 * Persist kind used when persist is 0, which is memory (2).
	 */
	private static final int DEFAULT_KIND = PERSIST_MEMORY;

	
	/**
	 * Static fallbacks shared by every descriptor, returned when an instance field still holds its
	 * default marker.
	 */
	private static int defaultInitialCheck = CHECK_FIRST_USE;
	private static int defaultRefreshMode = 1;
	private static int defaultCallLimit = MODE_NONE;


public SqlConnection connection;

// The cached table
public Table source;

// SQL condition limiting the cached entries
public String filter;

// The refresh interval, in minutes, or -1 for default
private int refreshInterval = -1;
/**
 * Kept in step with refreshInterval by setRefreshInterval; it starts at 720 minutes, which is
 * 43,200,000 ms.
 */
private long refreshMillis = 1000l * 60l * (long) DEFAULT_REFRESH_MINUTES;

// memory, temporary, disk. 0 means default
private int persist = 0;

// Initial check mode. 0 means default
private int initialCheck = 0;

// Refresh mode. Default of 0 means default
private int refreshMode = 0;

// Call limit, or -1 for default
private int callLimit = -1;

// Is this cache active?
public boolean enabled = true;

// Other tables referenced by this cache (if any)
private HashMap<Table, MetadataField> referencing;

private HashMap<Table, TableDefinition> definitions;

private boolean dirty;

private TableDefinition definition;

public CacheDescriptor(Table source) {
	super();
	this.source = source;
}

/**
 * Finds the source and each referencing table and column again by name in the given context. It
 * builds a new map instead of editing the old one, so a map still shared with a copy() duplicate
 * is left untouched. Columns are looked up by name alone, and two keys that resolve to the same
 * table collapse into one entry.
 */
public void remap(Context context) {
	this.source = context.findTable(
			this.source.getSchemaName(),
			this.source.getName());
	if (this.referencing != null) {
		HashMap<Table, MetadataField> remapped = new HashMap<Table, MetadataField>();
		for (Map.Entry<Table, MetadataField> entry : this.referencing.entrySet()) {
			Table key = entry.getKey();
			MetadataField value = entry.getValue();
			remapped.put(
					context.findTable(key.getSchemaName(), key.getName()),
					context.findColumn(value.getName()));
		}
		this.referencing = remapped;
	}
}

/**
 * Shallow copy: definition, referencing and definitions are shared with this descriptor rather
 * than duplicated. connection and dirty are not copied, so the copy starts with null and false.
 */
public CacheDescriptor copy() {
	CacheDescriptor other = new CacheDescriptor(this.source);
	other.filter = this.filter;
	other.refreshInterval = this.refreshInterval;
	other.refreshMillis = this.refreshMillis;
	other.persist = this.persist;
	other.initialCheck = this.initialCheck;
	other.refreshMode = this.refreshMode;
	other.callLimit = this.callLimit;
	other.enabled = this.enabled;
	other.definition = this.definition;
	other.referencing = this.referencing;
	other.definitions = this.definitions;
	return other;
}

/**
 * Returns true when both effective persist values are equal and disk, when the filters differ as
 * strings (a non-null filter against null counts), or when the referencing maps are different
 * objects, even if their contents are equal. Refresh interval, modes, call limit and enabled are
 * not compared. Example: two memory descriptors with equal filter text and the same map return
 * false.
 */
public boolean differsFrom(CacheDescriptor other) {
	if (other.getEffectivePersist() == this.getEffectivePersist()) {
		if (other.getEffectivePersist() == PERSIST_DISK
					|| this.getEffectivePersist() == PERSIST_DISK) return true;
	}
	if (other.filter != this.filter) {
		if (this.filter == null) return true;
		if (!this.filter.equals(other.filter)) return true;
	}
	if (other.referencing != this.referencing) return true;
	return false;
}

public void setRefreshMode(int refreshMode) {
	this.refreshMode = refreshMode;
}

public int getRefreshMode() {
	return this.refreshMode;
}

/**
 * The fallback chain is the descriptor's own mode, then the data source's mode, then the static
 * default of 1. For example, 0 here and 0 on the data source gives 1.
 */
public int getEffectiveRefreshMode() {
	if (this.refreshMode == 0) {
		int ddsmode = this.source.getDataSource().getRefreshMode();
		if (ddsmode == 0) return defaultRefreshMode;
		return ddsmode;
	}
	return this.refreshMode;
}

public void setPersist(int persist) {
	this.persist = persist;
}

public int getPersist() {
	return this.persist;
}

public int getEffectivePersist() {
	if (this.persist == 0) return DEFAULT_KIND;
	return this.persist;
}

public void setCallLimit(int callLimit) {
	this.callLimit = callLimit;
}

public int getCallLimit() {
	return this.callLimit;
}

/**
 * Only -1 falls back, giving 0; any other negative value is returned as it is.
 */
public int getEffectiveCallLimit() {
	if (this.callLimit == -1) return defaultCallLimit;
	return this.callLimit;
}

public void setInitialCheck(int initialCheck) {
	this.initialCheck = initialCheck;
}

public int getInitialCheck() {
	return this.initialCheck;
}

public int getEffectiveInitialCheck() {
	if (this.initialCheck == 0) return defaultInitialCheck;
	return this.initialCheck;
}

/**
 * The raw value is stored so that -1 still means "default" in toCreateSql, while refreshMillis
 * gets the resolved duration. For example, 30 gives 1,800,000 ms and -1 gives 720 minutes, or
 * 43,200,000 ms. The 1000L literal makes the multiplication use long arithmetic.
 */
public void setRefreshInterval(int refreshInterval) {
	this.refreshInterval = refreshInterval;
	int minutes = refreshInterval;
	if (minutes == -1) minutes = DEFAULT_REFRESH_MINUTES;
	this.refreshMillis = 1000L * 60 * minutes;
}

public int getRefreshInterval() {
	return this.refreshInterval;
}

public int getEffectiveRefreshInterval() {
	if (this.refreshInterval == -1) return DEFAULT_REFRESH_MINUTES;
	return this.refreshInterval;
}

/**
 * Reflects the last setRefreshInterval call, or the 12-hour starting value if none was made.
 */
final long getRefreshMillis() {
	return this.refreshMillis;
}

public HashMap<Table, MetadataField> getReferencing() {
	return this.referencing;
}

public void setReferencing(HashMap<Table, MetadataField> referencing) {
	this.referencing = referencing;
}

public HashMap<Table, TableDefinition> getDefinitions() {
	return this.definitions;
}

public void setDefinitions(HashMap<Table, TableDefinition> definitions) {
	this.definitions = definitions;
}

public void setDefinition(TableDefinition definition) {
	this.definition = definition;
}

public TableDefinition getDefinition() {
	return this.definition;
}

/**
 * The given table matches the source only by reference; referencing tables are matched through the
 * map's key lookup.
 */
public boolean coversSource(Table source) {
	if (source == this.source) return true;
	if (this.referencing != null) {
		return this.referencing.containsKey(source);
	}
	return false;
}

/**
 * Appends clauses in a fixed order, using the raw getters, so default markers (0 or -1) leave
 * their clause out. The target and the filter are inserted verbatim. Example: target T, interval
 * 30, persist disk and filter x > 0 give "CREATE CACHE ON T REFRESH_INTERVAL 30 M PERSIST DISK
 * FILTER (x > 0)".
 */
final String toCreateSql(String target) {
	    StringBuilder buf = new StringBuilder(128);
	    buf.append("CREATE").append(' ').append("CACHE").append(' ').append("ON").append(' ');
	    buf.append(target);
	    if (this.referencing != null) {
	    	buf.append(' ').append("REFERENCING").append(' ').append("(");
	    	boolean first = true;
	    	// Each entry becomes table.column with no schema prefix, and entries are separated by
	    	// commas in the map's iteration order. Each name is quoted on its own, according to
	    	// the table's own connection manager.
	    	for (Map.Entry<Table, MetadataField> en : this.referencing.entrySet()) {
	    		Table s = en.getKey();
	    		MetadataField field = en.getValue();
	    		ConnectionManager con = s.getSchema().getCatalog().getDatabase().getConnectionManager();
	    		if (! first) buf.append(", ");
	    		first = false;
	    		String name = s.getName();
	    		boolean quote = SqlIdentifiers.needsQuotes(name, con);
	    		if (quote) buf.append("\"");
	    		buf.append(name);
	    		if (quote) buf.append("\"");
	    		buf.append(".");
	    		name = field.getName();
	    		quote = SqlIdentifiers.needsQuotes(name, con);
	    		if (quote) buf.append("\"");
	    		buf.append(name);
	    		if (quote) buf.append("\"");
	    	}
	    	buf.append(")");
	    }
	    int mins = getRefreshInterval();
	    if (mins != -1) {
	    	buf.append(' ').append("REFRESH_INTERVAL").append(' ').append(mins).append(' ').append("M");
	    }
	    int mode = getInitialCheck();
	    if (mode != 0) {
	    	buf.append(' ').append("INITIAL_CHECK").append(' ');
	    	// Any nonzero check mode other than 2 is written as FIRSTUSE.
	    	if (mode == CacheDescriptor.CHECK_ON_FIRST_CONNECT) {
	    		buf.append("ONFIRSTCONNECT");
	    	} else {
	    		buf.append("FIRSTUSE");
	    	}
	    }
	    mode = getPersist();
	    if (mode != 0) {
	    	buf.append(' ').append("PERSIST").append(' ');
	    	// Persist values other than 1 and 3, including 2 and unknown codes, are written as
	    	// MEMORY.
	    	if (mode == PERSIST_TEMPORARY) {
	    		buf.append("TEMPORARY");
	    	} else if (mode == PERSIST_DISK) {
	    		buf.append("DISK");
	    	} else {
	    		buf.append("MEMORY");
	    	}
	    }
	    // Enabled is the statement's default, so only a disabled cache adds a clause.
	    if (! this.enabled) {
	    	buf.append(' ').append("ENABLED").append(' ').append("FALSE");
	    }
	    mode = getCallLimit();
	    if (mode != -1) {
	    	buf.append(' ').append("CALL_LIMIT").append(' ').append(mode);
	    }
	    mode = getRefreshMode();
	    if (mode != 0) {
	    	buf.append(' ').append("REFRESH_MODE").append(' ');
	    	// The refresh mode is written as its raw number, not as a keyword.
	    	buf.append(mode);
	    }
	    if (this.filter != null) {
	    	buf.append(' ').append("FILTER").append(' ').append("(");
	    	buf.append(this.filter);
	    	buf.append(")");
	    }
	    
	    return buf.toString();
	    
}

public Table getSource() {
	
	return this.source;
}

public void setDirty(boolean dirty) {
	this.dirty = dirty;
}

public boolean isDirty() {
	return this.dirty;
}

}
