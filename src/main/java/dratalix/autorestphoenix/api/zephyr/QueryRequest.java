package dratalix.autorestphoenix.api.zephyr;

import java.util.ArrayList;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.StreamingResult;
import dratalix.autorestphoenix.api.core.ApiResponse;

/**
 * The GET of one page of a Zephyr result: its URL, built when the request is made, and what the
 * response gave back (rows in slot order, the next-page token, the total row count, whether the
 * result is complete).
 */
public class QueryRequest {
    private final PagedResult query;
    private final StreamingResult page;
    private final String url;
    private final ArrayList<String[]> rows = new ArrayList<>();
    private ApiResponse response;
    private String nextPage;
    private boolean complete;
    private boolean parsed;
    private int total = StreamingResult.RETURN_NONE;

    public QueryRequest(AbstractZephyrHandler handler, PagedResult query, StreamingResult page) throws PhoenixException {
        this.query = query;
        this.page = page;
        this.url = query.buildRecord(handler, page).toString();
    }

    public String getUrl() {
        return url;
    }

    public PagedResult getQuery() {
        return query;
    }

    /**
     * @return the page being fetched: its index, size and row start
     */
    public StreamingResult getPaging() {
        return page;
    }

    public int getMaxRows() {
        return query.getOwnerNode().getMaxRows();
    }

    public ApiResponse getResponse() {
        return response;
    }

    public void setResponse(ApiResponse response) {
        this.response = response;
    }

    public ArrayList<String[]> getRows() {
        return rows;
    }

    public boolean isParsed() {
        return parsed;
    }

    /**
     * Called with the number of rows the response gave; marks the response as parsed, so it is
     * not parsed again.
     */
    public void setRowsRead(int rowsRead) {
        this.parsed = true;
    }

    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    /**
     * @return true once no further page is to be asked for
     */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * @return the row position where the result ends, as the server reported its total, else
     *         StreamingResult.RETURN_NONE
     */
    public int getOffset() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
