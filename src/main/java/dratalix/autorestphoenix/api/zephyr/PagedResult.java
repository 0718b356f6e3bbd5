/*
 * Turns a query on a result definition into request parameter buffers, one per request to send,
 * and prepares each buffer before it goes out. initialize builds the base path from the handler's
 * base URL and the resolved parameter template, and records where the key, delete-flag and
 * timestamp columns sit. It then groups and fills the parameters and sets the pending buffers,
 * either one buffer or the list a RecordFormatter returns. hasNext moves through those buffers,
 * and buildRecord turns the current one into the final request. initialize must run first, because
 * it sets pendingItems and position.
 */
package dratalix.autorestphoenix.api.zephyr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ParamBuffer;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.QueryCursor;
import dratalix.autorestphoenix.api.Reportable;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.core.PagingMode;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.query.QueryOptions;
import dratalix.autorestphoenix.api.zephyr.type.ValueType;

public class PagedResult extends QueryCursor {

    /**
     * Error factory that buildRecord uses to report an overlong URL; it is separate from the
     * inherited resolver that initialize falls back on.
     */
    private final PhoenixErrors resolver2;

    /**
     * The connection's default fetch size, set by initialize.
     */
    private int rowCount;

    /**
     * Stays null when the resolved name is "/"; buildRecord takes the text before its '=' as a
     * parameter name that it may drop.
     */
    private String parentPath;

    private final ParamBuffer cachedResult;

    /**
     * Set only for a non-flat node that has a parent path, so in other cases getNextToken returns
     * null.
     */
    private String nextToken;

    public PagedResult(Query query, AbstractSession session, PhoenixErrors resolver) {
        super(query, session);
        this.resolver2 = resolver;
        this.cachedResult = null;
    }

    @Override
    public ResultDefinition getOwnerNode() {
        // The owner must be a ResultDefinition; any other node type fails here with a
        // ClassCastException.
        return (ResultDefinition) super.getOwnerNode();
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    protected void initialize(AbstractSession session) throws PhoenixException {
        ResultDefinition node = getOwnerNode();
        QueryParam[] params = node.getParams();
        // Maps each metadata field to its query value; resolveParam fills it, and the "{}"
        // placeholder substitution reads it.
        this.values = new HashMap<>();

        StringBuilder path = new StringBuilder();
        rowCount = ((ZephyrConnection) session).getDefaultFetchSize();
        // prefix with the handler's base URL when one is set
        AbstractZephyrHandler authorizer = ((ZephyrConnection) session).openSession();
        if (authorizer.getBaseUrl() != null) {
            path.append(authorizer.getBaseUrl());
        }
        if (resolver == null) {
            resolver = session.getExecutionContext();
        }
        QueryOptions filter = super.query.getOptions();
        this.values.clear();
        this.done = false;
        if (params.length > 0) {
            // Picks the parameter that matches this query and fills values; its template extends
            // the path, and its done flag later skips paging.
            QueryParam root = resolver.resolveParam(session, super.query, this.values, params, true);
            path.append(root.getTemplate());
            this.name = root.getName();
            this.done = root.isDone();
        }

        // save dynamic fields
        Set<MetadataField> dynamicFields = new HashSet<>();

        // Dynamic columns whose value fills a "{}" placeholder are removed from this set; the rest
        // may still get values from the connection's query options.
        for (MetadataField mf : super.query.getRootNode().getColumns()) {
            if (((ResultColumn) mf.getRecord()).isDynamic()) {
                dynamicFields.add(mf);
            }
        }

        ParamBuffer paramBuffer = new ParamBuffer(path);
        Map<String, ParamEntry> paramGroups = new LinkedHashMap<>();
        ParamEntry counterGroup = null;

        // The root name "/" becomes "." and gets no parent group; otherwise the parent path starts
        // a group that every field without a group key joins.
        if ("/".equals(this.name)) {
            this.name = ".";
            this.parentPath = null;
        } else {
            this.parentPath = node.getParentPath();
            if (parentPath != null) {
                counterGroup = new ParamEntry(node.getParentPath());
                paramGroups.put(counterGroup.getKey(), counterGroup);
            }
        }

        int fieldCount = super.query.getFieldCount();
        for (int s = 0; s < fieldCount; s++) {
            MetadataField mf = super.query.getField(s);
            ResultColumn scf = (ResultColumn) mf.getRecord();

            // Fields sharing a group key share one ParamEntry, created from the first such field;
            // the LinkedHashMap emits groups in order of first appearance.
            ParamEntry group = counterGroup;
            if (scf.getGroupKey() != null) {
                group = (ParamEntry) paramGroups.get(scf.getGroupKey());
                if (group == null) {
                    group = new ParamEntry(mf);
                    paramGroups.put(group.getKey(), group);
                }
            }

            if (group != null) {
                group.addPart(scf.getParamName());
            }

            // Key / Primary Key field
            if (scf.isKeyed()) {
                // firstIndex is a slot into the raw row values and lastIndex a query field index;
                // PagedRowReader uses them to decode key-relative columns. When several fields are
                // keyed, the last one wins.
                this.firstIndex = this.fieldCount;
                this.lastIndex = s;
            }

            // check if is supposed to be a property of type boolean

            if (scf.getDeleteFlag()) {
                this.typeIndex = this.fieldCount;
                this.nameIndex = s;
            }

            if (scf.getTimestamp()) {
                // long field
                this.valueIndex = this.fieldCount;
                this.countIndex = s;
            }
            // Maps query field s to its raw-value slot; disableColumn can later set an entry to
            // -1, so readers treat that column as null.
            this.columnIndexes[s] = this.fieldCount;
            this.columns[this.fieldCount++] = mf;
        }

        if (!node.isFlat() && counterGroup != null) {
            nextToken = counterGroup.getPath();
        }

        // Complete groups are skipped. A group containing "{}" is kept only if its field has a
        // query value: for "id={}" with a value formatted as 42, the buffer gets "id=42".
        for (Map.Entry<String, ParamEntry> entry : paramGroups.entrySet()) {
            if (entry.getValue().isComplete()) {
                continue;
            }
            String val = entry.getValue().toString();
            MetadataField mf = ((ParamEntry) entry.getValue()).getMetadataField();
            if (val.contains("{}") && mf != null) {
                if (this.values.containsKey(mf)) {
                    dynamicFields.remove(mf);
                    ResultColumn scf = (ResultColumn) mf.getRecord();
                    val = val.replace("{}", ((ValueType) scf.getValueType())
                            .format(this.values.get(mf), (ColumnDefinition) scf, session).toString());
                } else {
                    continue;
                }
            }

            paramBuffer.put(entry.getKey(), val);
        }

        // Connection-level options, looked up by column name, supply the dynamic fields not yet
        // filled; names with no option are skipped.
        Map<String, String> queryParams = ((ZephyrConnection) session).getQueryOptions();
        if (queryParams != null) {
            for (MetadataField mf : dynamicFields) {
                String val = queryParams.get(mf.getRecord().getName());
                if (val == null) {
                    continue;
                }
                ParamEntry group = new ParamEntry(mf);
                group.addPart(val);
                paramBuffer.put(group.getKey(), group.toString());
            }
        }

        // When options are present and resolution is not done, a RecordFormatter from the
        // connection may fill the buffer; without one, the unfilled buffer is the only entry.
        if (filter != null && !done) {
            RecordFormatter report = (RecordFormatter) super.connection.createQuery(session);
            if (report == null) {
                super.pendingItems = new LinkedList<>();
                super.pendingItems.add(paramBuffer);
            } else {
                super.pendingItems = report.toRows(paramBuffer, this, filter);
            }
        } else {
            super.pendingItems = new LinkedList<>();

            // An unreplaced '{' means part of the template is still unfilled, so no URI matches
            // the given parameters.
            if (paramBuffer.toString().indexOf('{') != -1) {
                throw session.getErrors().noMatchingUri(super.query.getRootNode(), params);
            }
            super.pendingItems.add(paramBuffer);
        }

        // Starting at 0 makes the first buffer current before any hasNext call.
        super.position = 0;
    }

    /**
     * Disables the first column whose parameter name equals key by clearing its slot; an unknown
     * key changes nothing.
     */
    public void disableColumn(String key) {
        int col = -1;

        for (int c = 0; c < this.fieldCount && col == -1; c++) {
            if (((ResultColumn) columns[c].getRecord()).getParamName().equals(key)) {
                col = c;
            }
        }

        if (col == -1) {
            return;
        }
        this.columnIndexes[col] = -1;
    }

    public boolean hasNext() {
        // The pre-increment means each call moves to the next buffer, so calling it twice skips
        // one; it is true while position is still inside the list.
        return ++super.position < super.pendingItems.size();
    }

    public ParamBuffer buildRecord(AbstractZephyrHandler authorizer, Reportable reportMetadata) throws PhoenixException {
        if (this.cachedResult != null) {
            return this.cachedResult;
        }

        ZephyrDriver cnn = (ZephyrDriver) super.connection;
        // Works on a new buffer built from the current pending entry, and adds the paging and
        // label parameters to it.
        ParamBuffer paramBuffer = new ParamBuffer(super.pendingItems.get(super.position));

        // For a done resolution, paging and label parameters are skipped, and the handler gets
        // null metadata.
        if (this.done) {
            if (authorizer != null) {
                authorizer.onResult(paramBuffer, null, this);
            }
        } else {
            // Paging parameters are added only when the owner's page size is positive.
            if (getOwnerNode().getPageSize() > 0) {
                String offsetName = getOwnerNode().getOffsetParam();
                String limitName = getOwnerNode().getLimitParam();
                // Offset paging takes precedence over cursor paging. For example, an offset of 100
                // plus a getDefaultContextTimeout of 0 gives "100". The limit parameter carries
                // the page size.
                if (offsetName != null) {
                    long start = reportMetadata.getSize() + cnn.getDefaultContextTimeout();
                    paramBuffer.put(offsetName, Long.toString(start));
                    if (limitName != null) {
                        paramBuffer.put(limitName, Integer.toString(reportMetadata.getLimit()));
                    }
                } else {
                    String cursorName = getOwnerNode().getCursorParam();
                    if (cursorName != null) {
                        // The cursor value is the page index plus getDefaultContextRetries.
                        long cursor = reportMetadata.getOffset() + cnn.getDefaultContextRetries();
                        paramBuffer.put(cursorName, Long.toString(cursor));
                    }
                    if (limitName != null) {
                        paramBuffer.put(limitName, Integer.toString(reportMetadata.getLimit()));
                    }
                }
            }

            // When a label parameter is defined, it carries this cursor's label.
            String cntrTag = getOwnerNode().getLabelParam();
            if (cntrTag != null) {
                paramBuffer.put(cntrTag, this.label);
            }

            if (authorizer != null) {
                authorizer.onResult(paramBuffer, reportMetadata, this);
            }
        }

        String uri = paramBuffer.toString();

        int limit = cnn.getMaxUrlLength();
        int paramLimit = cnn.getMaxParamCount();

        // drop the parent path parameter when its value or the whole URI is too long
        if (this.parentPath != null && cnn.isEmptyFieldsAsNull()) {
            String param = Strings.prefixBefore(this.parentPath, 0, '=');
            String val = paramBuffer.get(param);
            if (val != null) {
                // Example: with paramLimit 100, a 150-character value is removed; a paramLimit of
                // 0 or less turns this check off. The URI length check below can remove the
                // parameter as well.
                if (paramLimit > 0 && val.length() > paramLimit) {
                    paramBuffer.put(param, null); // remove parameter
                    uri = paramBuffer.toString();
                }
                if (uri.length() > limit) {
                    paramBuffer.put(param, null); // remove parameter
                    uri = paramBuffer.toString();
                }
            }
        }

        // Raised when the URI is still over the limit, even after the parent parameter has been
        // dropped.
        if (uri.length() > limit) {
            throw resolver2.urlTooLongError(limit);
        }
        return paramBuffer;
    }

    public String getNextToken() {
        return this.nextToken;
    }

    /**
     * @return true when the table asks for its rows page by page
     */
    public boolean isPaged() {
        // Any paging mode other than NONE counts as paged.
        return getOwnerNode().getPagingMode() != PagingMode.NONE;
    }
}
