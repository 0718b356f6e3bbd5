package dratalix.jdbc.extensions;

/**
 * Bulk load of a connection, as DDBulkLoadFactory hands it out. The drivers of this family reach
 * read-only REST services, so their connections give none (BaseConnection.getBulkLoad refuses).
 */
public interface DDBulkLoad
{
}
