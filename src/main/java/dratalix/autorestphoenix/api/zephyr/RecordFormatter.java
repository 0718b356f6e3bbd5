package dratalix.autorestphoenix.api.zephyr;

import java.util.LinkedList;
import java.util.List;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ParamBuffer;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.query.QueryOptions;
import dratalix.autorestphoenix.api.query.QueryRecordBase;

/**
 * Base for formatters that fill the request parameters of a result from the
 * query being processed.
 */

public abstract class RecordFormatter extends QueryRecordBase {
    private static String revision = "$Revision: #4 $";

    /**
     * Connection that this formatter was created for
     */
    protected final ZephyrConnection request;

    /**
     * @param container - the connection, expected to be a ZephyrConnection
     */
    public RecordFormatter(AbstractSession container) {
        super();
        // Throws ClassCastException unless container is a ZephyrConnection.
        this.request = (ZephyrConnection) container;
    }

    /**
     * Fill the request parameters from the query.
     * 
     * @param source - parameters to fill
     * @param filter - the query options
     * @throws PhoenixException when error occurs in processing
     */
    public abstract void fillRecord(ParamBuffer source, QueryOptions filter) throws PhoenixException;

    /**
     * Fill the given parameters and return them as a single-element list.
     * 
     * @param resource - parameters to fill
     * @param cursor   - the PagedResult requesting the rows
     * @param filter   - the query options
     * @return list holding the filled parameters
     * @throws PhoenixException when error occurs in processing
     */
    public List<ParamBuffer> toRows(ParamBuffer resource, PagedResult cursor, QueryOptions filter)
            throws PhoenixException {
        // The cursor is not used here. The given buffer is filled in place and returned as the
        // only element, so PagedResult makes one request set from it. A subclass that overrides
        // this can return several buffers, and hasNext walks them in order.
        List<ParamBuffer> ret = new LinkedList<>();

        fillRecord(resource, filter);
        ret.add(resource);
        return ret;
    }

}
