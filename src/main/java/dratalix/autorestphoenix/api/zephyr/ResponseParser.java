package dratalix.autorestphoenix.api.zephyr;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.client.methods.CloseableHttpResponse;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.PagingConfig;
import dratalix.autorestphoenix.api.core.ResponseFormat;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestutil.TextUtil;

/**
 * Turns the response to a Zephyr page request into rows of raw text, one value per column slot
 * of the request's PagedResult, and reads the paging elements the table names (next-page token,
 * total rows, has-more flag).
 */
public final class ResponseParser {

    private ResponseParser() {
    }

    /**
     * Reads a CSV body. When the profile says the data has a header line ("*csvheaders", on by
     * default), values go to the columns of the same name; otherwise they go by position.
     * @return the number of rows read
     */
    public static int parse(ZephyrConnection connection, QueryRequest request, ApiResponse response) {
        MetadataField[] columns = request.getQuery().getColumns();
        String[] lines = response.getText().split("\r?\n");
        int[] slotOf = null;
        int count = 0;
        for (int l = 0; l < lines.length; l++) {
            if (lines[l].isEmpty())
                continue;
            List<String> values = splitCsv(lines[l]);
            if (slotOf == null) {
                slotOf = new int[values.size()];
                boolean header = ((ZephyrDriver) connection.getDialect()).isNoCsvHeaders();
                for (int v = 0; v < slotOf.length; v++)
                    slotOf[v] = header ? slotByName(columns, values.get(v)) : (v < columns.length ? v : -1);
                if (header)
                    continue;
            }
            String[] row = new String[columns.length];
            for (int v = 0; v < values.size() && v < slotOf.length; v++)
                if (slotOf[v] >= 0)
                    row[slotOf[v]] = values.get(v);
            request.getRows().add(row);
            count++;
        }
        return count;
    }

    /**
     * Reads a JSON or XML body (plain text is read as CSV). The rows are the elements of the
     * element that the request's path names (the whole body when it names none, or the
     * profile's "*results"); an object there is a single row.
     * @return the number of rows read
     */
    public static int parse(ZephyrConnection connection, QueryRequest request, ApiResponse response, CloseableHttpResponse httpResponse) {
        if (response.getFormat() == ResponseFormat.TEXT)
            return parse(connection, request, response);
        JsonNode body = response.getBody();
        if (body == null)
            return 0;
        PagedResult query = request.getQuery();
        PagingConfig paging = query.getOwnerNode().getSession();
        if (paging != null) {
            String next = text(paging.getNextPageElement() == null ? null : Strings.findPath(body, paging.getNextPageElement()));
            if (next != null)
                request.setNextPage(next);
            String total = text(paging.getTotalRowsElement() == null ? null : Strings.findPath(body, paging.getTotalRowsElement()));
            if (total != null && total.matches("\\d+"))
                request.setTotal(Integer.parseInt(total));
            String more = text(paging.getHasMoreElement() == null ? null : Strings.findPath(body, paging.getHasMoreElement()));
            if (TextUtil.isFalse(more))
                request.setComplete(true);
        }
        String path = query.getName();
        if (path == null || ".".equals(path) || "/".equals(path))
            path = ((ZephyrDriver) connection.getDialect()).getResultsPath();
        JsonNode rows = path == null ? body : Strings.findPath(body, path);
        if (rows == null)
            return 0;
        MetadataField[] columns = query.getColumns();
        int count = 0;
        for (JsonNode item : rows.isArray() ? rows : List.of(rows)) {
            String[] row = new String[columns.length];
            for (int c = 0; c < columns.length; c++)
                if (columns[c] != null)
                    row[c] = text(Strings.findPath(item, columns[c].getRecord().getName()));
            request.getRows().add(row);
            count++;
        }
        return count;
    }

    /**
     * The text of a value: null for a missing or null node, the text of a scalar or of an XML
     * element ("#text"), else the JSON of the node.
     */
    private static String text(JsonNode node) {
        if (node != null && node.isArray() && node.size() == 1)
            node = node.get(0);
        if (node != null && node.isObject() && node.has("#text") && node.size() == 1)
            node = node.get("#text");
        if (node == null || node.isNull() || node.isMissingNode())
            return null;
        return node.isValueNode() ? node.asText() : node.toString();
    }

    private static int slotByName(MetadataField[] columns, String name) {
        for (int c = 0; c < columns.length; c++)
            if (columns[c] != null && columns[c].getRecord().getName().equalsIgnoreCase(name.trim()))
                return c;
        return -1;
    }

    /**
     * Splits a CSV line at commas outside double quotes; "" inside quotes is one quote.
     */
    private static List<String> splitCsv(String line) {
        List<String> values = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                sb.append('"');
                i++;
            } else if (ch == '"') {
                quoted = !quoted;
            } else if (ch == ',' && !quoted) {
                values.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        values.add(sb.toString());
        return values;
    }
}
