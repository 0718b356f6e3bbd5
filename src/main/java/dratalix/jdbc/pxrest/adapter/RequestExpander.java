package dratalix.jdbc.pxrest.adapter;

import java.util.List;

import dratalix.autorestphoenix.api.ParamBuffer;
import dratalix.autorestphoenix.api.query.QueryOptions;

/**
 * This interface creates a set of requests from a given base request and query.
 *
 */
public interface RequestExpander {

    /**
     * Enhance the request with each element of the given query.
     * @param request A request to work with.
     * @param context Useful information for generating the resulting requests.
     * @param query The query that supplies the argument data. May be 'null'.
     * @return the requests created from the given request.
     */
    public List<ParamBuffer> expand(ParamBuffer request,
        PxRestPager context, QueryOptions query);

}
