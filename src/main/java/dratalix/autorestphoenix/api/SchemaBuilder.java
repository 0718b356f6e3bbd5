package dratalix.autorestphoenix.api;

import java.util.Iterator;
import java.util.List;

import dratalix.autorestphoenix.api.metadata.AbstractSchemaBuilder;
import dratalix.autorestphoenix.api.metadata.DefinitionBase;
import dratalix.autorestphoenix.api.metadata.ColumnField;
import dratalix.autorestphoenix.api.zephyr.ResultDefinition;
import dratalix.autorestphoenix.api.zephyr.ZephyrDriver;

/**
 * Collection of definition factories, kept by name.
 */
public class SchemaBuilder extends AbstractSchemaBuilder
{
	protected final JdbcDialect connection;
	
	public SchemaBuilder(ZephyrMetadata meta) {
		super(meta);
		this.connection = meta.getConnection();
	}

	@Override
	public DefinitionFactory createFactory() {
		// ZephyrDriver connections get ResultDefinition and all others get DefinitionFactory.
		// createEntry makes the same choice.
		if (this.connection instanceof ZephyrDriver)
			return new ResultDefinition(this);
		else return new DefinitionFactory(this);
	}

	public JdbcDialect getConnection() {
		return this.connection;
	}

	/**
	 * Adds the result definitions read from the dialect's metadata properties as entries.
	 */
	public void setResultDefinitions(List<ResultDefinition> definitions) {
		for (ResultDefinition definition : definitions)
			addEntry(definition);
	}
	
	/**
	 * Removes the named entry.
	 * @param columnName
	 * @return the removed entry, or null if there is none.
	 */
	public Object removeEntry(String columnName) {
		// The entry is removed from both the map and the list so they stay in step.
		if (!this.entriesByName.containsKey(columnName)) return null;
		DefinitionBase target = this.entriesByName.get(columnName);
		this.entriesByName.remove(columnName);
		this.entries.remove(target);
		return target;
	}
	
	/**
	 * @param columnName
	 * @return whether an entry of that name exists, ignoring case.
	 */
	public boolean hasEntryIgnoreCase(String columnName) {
		// This is a linear scan over all names. Exact-case lookups should use the map instead.
		Iterator<String> iter = this.entriesByName.keySet().iterator();
		while (iter.hasNext())
			if (iter.next().equalsIgnoreCase(columnName)) return true;
		return false;
	}

	@Override
	public DefinitionBase createEntry(DefinitionBase copyFrom, ColumnField overrides) {
		// Both arguments are ignored, and a fresh empty factory is returned.
		if (this.connection instanceof ZephyrDriver)
			return new ResultDefinition(this); 
		else return new DefinitionFactory(this);
	}
}
