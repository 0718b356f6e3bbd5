package dratalix.autorestphoenix.api;

/**
 * Marks the object that stands for one JDBC connection on the adapter side: the container of
 * its sessions (io.CompoundValue).
 */
public interface Connection {
}
