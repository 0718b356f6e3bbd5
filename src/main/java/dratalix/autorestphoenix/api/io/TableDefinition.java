package dratalix.autorestphoenix.api.io;

import dratalix.autorestphoenix.api.metadata.Table;

/**
 * A table to create, as a CREATE TABLE statement describes it to a session.
 */
public class TableDefinition {

	private final Table table;

	public TableDefinition(Table table) {
		this.table = table;
	}

	public Table getTable() {
		return this.table;
	}
}
