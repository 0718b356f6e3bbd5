package dratalix.autorestphoenix.api.io;

import dratalix.autorestphoenix.api.schematool.MappedSchema;

/**
 * Makes the mapped schemas (schema views) read from a schema-map file; the dialect is one.
 */
public interface SchemaRegistry {

	MappedSchema createSchema(String name, boolean caseSensitive);
}
