package dratalix.autorestphoenix.api.io;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.MetaMapBuilder;
import dratalix.autorestphoenix.api.metadata.SchemaSource;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.schematool.MappedSchema;
import dratalix.autorestphoenix.sql.persist.PersistSettings;

/**
 * The driver type a connection is opened with: it creates the sessions and schema sources of
 * its connections and holds their connection properties per group.
 */
public abstract class DialectBase implements SchemaRegistry {

	/**
	 * The persisted state the dialect was last restored from, or null.
	 */
	protected PersistSettings state;

	public abstract AbstractSession executeQuery(CompoundValue value, ConnectionProperties options,
			ConnectionProperties props, MetaDatabase database) throws PhoenixException;

	public abstract SchemaSource buildMetadata(MetaDatabase database, ConnectionProperties options)
			throws PhoenixException;

	public abstract MetaMapBuilder createMetadata();

	public abstract boolean supportsSchemas();

	public abstract TableDefinition createTable(Table item) throws PhoenixException;

	public abstract Value createColumn() throws PhoenixException;

	public abstract ConnectionProperties getWriteProperties(String groupName) throws PhoenixException;

	public abstract ConnectionProperties getReadProperties(String groupName) throws PhoenixException;

	/**
	 * True for a driver that reaches its data through web services rather than a JDBC driver.
	 */
	public abstract boolean isCloudDriver();

	public void restore(PersistSettings info) {
		this.state = info;
	}

	/**
	 * A new mapped schema of the given name, read as case sensitive or not.
	 */
	@Override
	public MappedSchema createSchema(String name, boolean caseSensitive) {
		return new MappedSchema(name, caseSensitive);
	}
}
