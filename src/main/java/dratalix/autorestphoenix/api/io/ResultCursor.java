package dratalix.autorestphoenix.api.io;

/**
 * The rows a stored procedure call returns.
 */
public interface ResultCursor extends Cursor {
}
