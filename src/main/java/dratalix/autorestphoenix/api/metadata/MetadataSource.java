/*
 * Supplies databases, their tables and each table's columns. Database.getTables calls getTables
 * once and keeps the returned list.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.ArrayList;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.schematool.ColumnInfo;

public interface MetadataSource {

	public ArrayList<Database> getDatabases() throws PhoenixException;

	public ArrayList<Table> getTables(Database database) throws PhoenixException;

	public ArrayList<ColumnInfo> getColumns(Table table) throws PhoenixException;
}
