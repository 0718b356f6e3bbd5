/*
 * Turns a query into a list of prepared requests and hands them out one page at a time. initialize
 * resolves the operation's path templates through the session's resolver. It splits each
 * template's query string into parameters, adds an optional field-list parameter chosen by the
 * adapter's syntax, and lets a POST or GET expander fill pendingItems. hasNextPage moves position
 * forward, getValues merges the query's bound values with the current request's attributes, and
 * nextPageRequest builds the request at position and adds paging parameters from the operation's
 * paging config. initialize sets position, values and pendingItems, so it has to run before the
 * other methods.
 */
package dratalix.jdbc.pxrest.adapter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.QueryCursor;
import dratalix.autorestphoenix.api.Reportable;
import dratalix.autorestphoenix.api.core.AuthType;
import dratalix.autorestphoenix.api.core.PagingConfig;
import dratalix.autorestphoenix.api.core.PagingMode;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.query.QueryOptions;
import dratalix.autorestphoenix.api.zephyr.QueryParam;
import dratalix.pxrest.profiles.jira.FieldsParamBuilder;

/**
 * This class represents a results pager and prepares the requests
 * for a query and for each of its pages.
 */
public class PxRestPager extends QueryCursor {

    private final UrlCodec cachedRequest;
    private NameValuePair headerPair = null;
    /**
     * Merged result of getValues for the current position; hasNextPage resets it to null so the
     * next call rebuilds it for the new request.
     */
    private Map<MetadataField, Object> cachedParams = null;

    PxRestPager(Query query, RestConnection connection) {

        super(query, connection);
        this.cachedRequest = null;
    }

    final NameValuePair getHeaderPair() {
        return this.headerPair;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RestOperation getOwnerNode() {

        // Yields null instead of failing when there is no query or no root node; otherwise the
        // root node's definition is cast to RestOperation.
        if (query == null) {
            return null;
        }
        if (query.getRootNode() == null) {
            return null;
        }
        return (RestOperation) query.getRootNode().getDefinition();
    }

    /**
     * Resolve path and set required parameters for the first request onto a certain resource.
     * This will prepare all pages that can be requested.
     */
    @Override
    protected void initialize(AbstractSession session) throws PhoenixException {

        QueryParam[] paths;
        RestAdapter adapter;

        // Path templates of the operation; with none, resolved stays an empty array and the loop
        // below builds no requests, so pendingItems stays empty.
        paths = ((RestOperation) this.query.getRootNode().getDefinition()).getPaths();
        this.values = new HashMap<MetadataField, Object>();
        // The resolver is taken from the session only when none is set, so a resolver from an
        // earlier initialize call is kept.
        if (this.resolver == null) {
            this.resolver = session.getExecutionContext();
        }
        QueryOptions where = this.query.getOptions();
        this.values.clear();
        this.done = false;
        // Defaults used when the operation has no paths: GET and not done; with paths, the first
        // resolved entry overrides name, done and method.
        this.stream = AuthType.GET;
        QueryParam[] resolved = new QueryParam[0];
        if ((paths != null) && (paths.length > 0)) {
            resolved = this.resolver.resolveParams(session, this.query, this.values, paths, true);
            // name, done and method come from the first resolved entry only, although every
            // resolved entry is turned into requests below.
            this.name = resolved[0].getName();
            this.done = resolved[0].isDone();
            this.stream = resolved[0].getMethod();
        }
        // Cleared so a repeated initialize does not append to the requests of an earlier run.
        this.pendingItems.clear();
        final StringBuilder sb = new StringBuilder();
        adapter = (RestAdapter) session.getMetadataLocal().getSource();
        final NameValuePair fieldsParam;
        // The field-list parameter is built once and added to every resolved request: RESTY uses
        // the paging config's field-list parameter name, JIRA delegates to FieldsParamBuilder, and
        // any other syntax adds none.
        switch (adapter.getSyntax()) {
            case RESTY:
                fieldsParam = buildRestyPair();
                break;
            case JIRA:
                fieldsParam = FieldsParamBuilder.buildFieldsParam(this.query);
                break;
            default:
                fieldsParam = null;
                break;
        }
        for (QueryParam resource : resolved) {
            // The builder is reused for each resource, so it is emptied before the next template
            // is encoded.
            sb.setLength(0);
            final String path = resource.getTemplate();
            sb.append(UrlCodec.encode((CharSequence) path));
            final UrlCodec request;
            try {
                List<BasicNameValuePair> pairs = null;
                // Everything after the first '?' in the encoded template is split with '&' as
                // separator and cut off, so the URI is built from the path alone and the parts are
                // added back as parameters. Example: 'items?a=1&b' gives path 'items' with pairs
                // a=1 and b=''.
                final int qmarkPos = sb.indexOf("?");
                if (qmarkPos != -1) {
                    final String[]  splitParams;

                    splitParams = Strings.split(sb, qmarkPos + 1, '&', -1, true);
                    sb.setLength(qmarkPos);
                    if (splitParams.length > 0) {
                        pairs = new ArrayList<BasicNameValuePair>(splitParams.length);
                    }
                    for (String param : splitParams) {
                        // A part without '=' becomes a parameter with an empty value; only the
                        // first '=' splits, so 'q=a=b' gives name 'q' and value 'a=b'.
                        final int eqPos = param.indexOf('=');
                        if (eqPos == -1) {
                            pairs.add(new BasicNameValuePair(param, ""));
                        } else {
                            pairs.add(new BasicNameValuePair(param.substring(0, eqPos),
                                    param.substring(eqPos + 1)));
                        }
                    }
                }
                request = new UrlCodec(this.stream,
                        session.buildUriBuilder(sb, null, null).build());
                request.setMutable(false);
                if (pairs != null) {
                    for (NameValuePair pair : pairs) {
                        request.addParam(pair.getName(), pair.getValue());
                    }
                }
                if (fieldsParam != null) {
                    request.addParam(fieldsParam.getName(), fieldsParam.getValue());
                }
            } catch (URISyntaxException e) {
                throw PhoenixErrors.uriSyntaxError(e);
            }

            final int columnCount = this.query.getFieldCount();

            // fieldCount restarts at zero for each resource, so columns and columnIndexes are
            // overwritten rather than appended.
            this.fieldCount = 0;
            for (int c = 0; c < columnCount; c++) {
                MetadataField field = this.query.getField(c);
                ColumnDefinition definition = (ColumnDefinition) field.getRecord();

                // Because fieldCount advances on every column, each index pair set here gets the
                // same number twice; a keyed column at position 2 sets firstIndex and lastIndex
                // both to 2. When several columns carry a flag, the last one wins.
                if (definition.isKeyed()) {
                    this.firstIndex = this.fieldCount;
                    this.lastIndex = c;
                }
                if (definition.getDeleteFlag()) {
                    this.typeIndex = this.fieldCount;
                    this.nameIndex = c;
                }
                if (definition.getTimestamp()) {
                    this.valueIndex = this.fieldCount;
                    this.countIndex = c;
                }
                // Every column is copied in order, so columnIndexes[c] ends up equal to c.
                columnIndexes[c] = this.fieldCount;
                columns[this.fieldCount++] = field;
            }
            // This switch has only a default branch, so every syntax takes it: POST requests are
            // expanded by JsonBodyVisitor, any other method by GetQueryVisitor, and the results
            // are appended to pendingItems.
            switch (adapter.getSyntax()) {
                default:
                    RequestExpander expander = null;
                    switch (this.stream) {
                        case POST:
                            expander = new JsonBodyVisitor((RestConnection) session);
                            break;
                        default:
                            expander = new GetQueryVisitor((RestConnection) session);
                            break;
                    }
                    this.pendingItems.addAll(expander.expand(request, this, where));

                    // A POST request with a body anywhere in pendingItems, including those from
                    // earlier resources, marks paging as done, so nextPageRequest adds no paging
                    // parameters; items that are not UrlCodec are skipped.
                    for (Object o : this.pendingItems) {

                        UrlCodec command;

                        if (o instanceof UrlCodec == false) {
                            continue;
                        }
                        command = (UrlCodec) o;
                        if ((command.getMethod() == AuthType.POST) && command.hasBody()) {
                            this.done = true;
                            break;
                        }
                    }
            }
        }
        // Starts at the first pending request; hasNextPage pre-increments, so its first call
        // checks index 1.
        this.position = 0;
    }

    private final NameValuePair buildRestyPair() {

        final PagingConfig paging;
        final String fieldList;

        // Paging settings come from the owning operation; no config or no field-list parameter
        // name means no parameter is added.
        paging = getOwnerNode().getSession();
        if (paging == null) {
            return null;
        }

        fieldList = paging.getFieldListParameter();
        if (fieldList == null) {
            return null;
        }
        // The LinkedHashSet drops repeated qualified names but keeps the query's column order;
        // columns a.b, c, a.b give 'a.b,c'. With no columns the builder stays empty and null is
        // returned.
        Set<String> columns = new LinkedHashSet<String>();
        for (int c = 0; c < query.getFieldCount(); c++) {
            columns.add(query.getField(c).getMapping().getQualifiedName('.'));
        }
        StringBuilder sb = new StringBuilder();
        for (String content : columns) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(content);
        }
        if (sb.length() == 0) {
            return null;
        }
        return new BasicNameValuePair(fieldList, sb.toString());
    }

    /**
     * Report whether there is at least one page left that could be requested.
     * This counts the number of executed HTTP requests.
     */
    public boolean hasNextPage() {
        // Drops the merged values of the previous position so that getValues rebuilds them for the
        // new one.
        this.cachedParams = null;
        // Advances position as a side effect, so each call moves one page on. Calling it twice
        // skips a page.
        return ++this.position < this.pendingItems.size();
    }

    /**
     * Return a Map that allows accessing parameters that were supplied
     * in the query.
     * @return A Map with all parameters supplied in the query or the current request.
     */
    @Override
    public Map<MetadataField, Object> getValues() {

        Map<MetadataField, Object> source1;
        Map<MetadataField, Object> source2;

        // When only one source has entries that map itself is returned and cached; when both do, a
        // new map is filled with values first, so the current request's attributes win on equal
        // keys. Example: values {k=1} and attributes {k=2} give {k=2}.
        if (this.cachedParams != null) {
            return this.cachedParams;
        }
        source1 = this.values;
        // With no pending requests only the query's values can contribute.
        source2 = this.pendingItems.isEmpty() ? null : ((UrlCodec)
                this.pendingItems.get(this.position)).getAttributes();
        if ((source1 == null) || source1.isEmpty()) {
            this.cachedParams = source2;
        } else if ((source2 == null) || source2.isEmpty()) {
             this.cachedParams = source1;
        } else {
            this.cachedParams = new HashMap<MetadataField, Object>();
            this.cachedParams.putAll(source1);
            this.cachedParams.putAll(source2);
        }
        return this.cachedParams;
    }

    /**
     * Create the request for the current page, adding the paging parameters
     * unless paging is done.
     */
    public UrlCodec nextPageRequest(Reportable reportable) throws PhoenixException {

        final RestOperation op;
        RestAdapter adapter;
        String lookupKey;
        UrlCodec template;
        UrlCodec request;

        if (this.cachedRequest != null) {
            return this.cachedRequest;
        }
        op = (RestOperation) this.query.getRootNode().getDefinition();
        adapter = (RestAdapter) op.getParent().getSchemaSource();
        lookupKey = adapter.rootGroupName();
        // No request is built for the operation named '_CONFIGURATION' in the adapter's root
        // group, nor when nothing is pending.
        if (op.getParent().getName().equals(lookupKey) &&
                (op.getName().equals("_CONFIGURATION"))) {
            return null;
        }
        if (this.pendingItems.isEmpty()) {
            return null;
        }
        template = (UrlCodec) this.pendingItems.get(this.position);
        // The pending request at position is wrapped in a new UrlCodec and made mutable before any
        // paging parameters are added.
        request = new UrlCodec(template);
        request.setMutable(true);
        if (this.done == false) {
            final PagingConfig paging;
            final PagingMode mode;

            paging = getOwnerNode().getSession();
            // Without a paging config the mode is NONE and the request is returned without paging
            // parameters.
            mode = (paging == null) ? PagingMode.NONE : paging.getMode();

            switch (mode) {
                case PAGE:
                    // The page number is the page's index counted from the first page number.
                    request.addParam(paging.getPageNumberParameter(),
                        Long.toString(reportable.getOffset() + paging.getFirstPageNumber()));
                    // Example: offset 2, first page number 1 and limit 50 give page 3 with page
                    // size 50.
                    request.addParam(paging.getPageSizeParameter(),
                        Integer.toString(reportable.getLimit()));
                    break;
                case OFFSET:
                    // OFFSET sends the reportable's size plus the first row number, so size 100
                    // with first row 0 gives offset 100.
                    request.addParam(paging.getRowOffsetParameter(),
                        Long.toString(reportable.getSize() + paging.getFirstRowNumber()));
                    request.addParam(paging.getPageSizeParameter(),
                        Integer.toString(reportable.getLimit()));
                    break;
                case TOKEN:
                    // TOKEN passes the label field unchanged as the next-page parameter value.
                    request.addParam(paging.getNextPageParameter(), this.label);
                    break;
                default:
                    break;
            }
        }
        return request;
    }
}
