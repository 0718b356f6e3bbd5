package dratalix.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashSet;

import dratalix.autorestphoenix.api.SchemaBuilder;
import dratalix.autorestphoenix.api.ZephyrMetadata;

public class Database {
	
	private final String name;
	
	private ArrayList<Table> tables;

	private final boolean enabled;
	
	public Database(String name, boolean enabled) {
		this.name = name;
		tables = null;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	
	public SchemaBuilder createBuilder(ZephyrMetadata meta) {
		SchemaBuilder builder = new SchemaBuilder(meta);
		builder.setDatabaseName(name);
		return builder;
	}
	
	/**
	 * Get the tables of this database, loading them from the source
	 * on the first call.
	 */
	public ArrayList<Table> getTables(MetadataSource src) {
		// The first non-null result is cached and reused. A null result is not cached, so the
		// source is asked again on the next call.
		if (tables != null)
			return tables;
		tables = src.getTables(this);
		return tables;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public HashSet<String> getIncludedNames(String filter) {
		return Table.getIncludedNames(name, filter);
	}
	
	
	/**
	 * Parse a comma-separated list of names, keeping the part of each entry
	 * before the first dot.  Returns null if any entry is empty or "*".
	 */
	public static HashSet<String> parseNameList(String filterStr) {
		// An empty string returns null because the loop never runs. Examples: "a.x,b" gives {a,
		// b}, while "a,,b" or "a,*" gives null. A trailing comma, as in "a,", still gives {a}.
		HashSet<String> filter = null;
		int l = filterStr.length();
		int i = 0;
		while (i < l) {
			int iComma = filterStr.indexOf(',', i);
			if (iComma < 0)
				iComma = l;
			String name;
			// indexOf may find a dot in a later entry. The iTailEnd < iComma check stops that dot
			// from cutting the current entry.
			int iTailEnd = filterStr.indexOf('.', i);
			if (iTailEnd < 0) {
				name = filterStr.substring(i, iComma);
			} else if (iTailEnd < iComma) {
				name = filterStr.substring(i, iTailEnd);
			} else {
				name = filterStr.substring(i, iComma);
			}
			if (name.isEmpty() || name.equals("*"))
				return null;
			if (filter == null)
				filter = new HashSet<String>();
			filter.add(name);
			i = iComma + 1;
		}
		return filter;
	}
}
