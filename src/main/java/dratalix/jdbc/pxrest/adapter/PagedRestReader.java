/*
 * Reads rows one JSON object at a time from the pages that a pager fetches, and moves on to the
 * next page when one is used up. The top-level constructor resolves columns, paging config, base
 * path and the page-size and total-rows element names, opens the first result, and builds one
 * nested reader per subquery. nextRow drives the loop: tryReadRow either opens the page stream
 * with openNextFile or advances with seekObjectStart, then readRow parses one object. The flags
 * positionedOnStartOfRow and noMoreRows, together with reader, carry the position between these
 * calls. closeReader ends a page, and opening the next result resets that state.
 */
package dratalix.jdbc.pxrest.adapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.JsonDataReader;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.StreamingResult;
import dratalix.autorestphoenix.api.core.CachingInputStream;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.HttpRequestTask;
import dratalix.autorestphoenix.api.core.PagingMode;
import dratalix.autorestphoenix.api.core.ResultPager;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.RowValue;
import dratalix.autorestphoenix.api.metadata.ColumnField;
import dratalix.autorestphoenix.api.metadata.ComplexKind;
import dratalix.autorestphoenix.api.metadata.MetaComplex;
import dratalix.autorestphoenix.api.query.Query;

public class PagedRestReader extends JsonDataReader {
    /**
     * True while the stream sits at the start of a row that readRow can consume; readRow clears it
     * and seekObjectStart sets it again.
     */
    private boolean positionedOnStartOfRow = true;
    /**
     * Set by closeReader once a page is used up; cleared whenever a new result is opened in
     * nextRow.
     */
    private boolean noMoreRows=false;

    private final ResultPager nodeReader;
    private boolean queryCompleted;
    protected ColumnDefinition[] columns;

    private StreamingResult currentResult;
    protected String[] fieldNames;

    private PagingSpec config;
    private String basePath;

    private TokenScanner tokenizer;
    private boolean lenient;
    private boolean wrappedInArray;
    private ColumnField listMetadata;

    /**
     * Null means not set yet; only an explicit false makes nextRequest stop asking for pages.
     */
    private Boolean includeRows = null;
    /**
     * Consumed once, the first time openNextFile runs while a page-size prefix is set; zero or a
     * value equal to pageSize leaves paging unchanged.
     */
    private int pendingOffset=0;
    private int pendingPosition=-1;

    public PagedRestReader(Query query,RestConnection connection,PxRestPager pager) {
        super(query,connection,pager);
        stringFallback = true;
        tokenizer = new TokenScanner();
        // listMetadata is set only when the root definition has exactly one field and that field
        // is a LIST complex. In that case each row is one list element read without surrounding
        // braces.
        if(query.getRootNode().getDefinition().getFields().size()==1 && query.getRootNode().getDefinition().getField(0).isComplex() && ((MetaComplex)query.getRootNode().getDefinition().getField(0)).getKind()== ComplexKind.LIST) {
            listMetadata = query.getRootNode().getDefinition().getField(0);
        }

        int count = query.getFieldCount();
        columns = new ColumnDefinition[count];
        for(int i = 0; i<count; i++) {
            columns[i] = (ColumnDefinition) query.getField(i).getRecord();
        }
        // The owning operation's session serves as the paging config; when it is null, the
        // adapter's config is used instead.
        config = ((PagingSpec) pager.getOwnerNode().getSession());
        if(config == null)
            config = ((RestAdapter)connection.getMetadataLocal().getSource()).getConfig();

        // The pager name maps to the base path as follows: null, "" or "/" give null, "." stays
        // ".", and any other name is trimmed of '/' by Strings.trim and given one leading '/'.
        String s = pager.getName();
        if(s==null || s.isEmpty() || "/".equals(s)) {
            basePath = null;
        } else if(".".equals(s)) {
            basePath = ".";
        } else {
            basePath = '/' + Strings.trim(s, '/');
        }

        streamable = true;

        if(config!=null) {
            // prefix and suffix hold quoted element names; for example, a page-size element named
            // size becomes "size" with its quotes. The page-size prefix applies only when paging
            // mode is not NONE. openNextFile clears both after the first page is opened.
            if(config.getPageSizeElement()!=null && config.getMode() != PagingMode.NONE) {
                prefix = '"'+config.getPageSizeElement()+'"';
            }
            if(config.getTotalRowsElement()!=null) {
                suffix = '"'+config.getTotalRowsElement()+'"';
            }
        }

        nodeReader = new ResultPager(connection, this, query, pager);
        currentResult = (StreamingResult) openResult();

        rowInPage = -1;
        fieldNames = null;
        // No result at all means the query is complete; a result without a stream is complete as
        // well.
        if(currentResult==null) {
            queryCompleted = true;
            chunked = true;
        } else {
            queryCompleted = currentResult.getStream()==null;
            chunked = false;
        }
        // lenient changes how seekObjectStart treats commas, braces and end of input between rows.
        lenient = ((RestOperation)getOperation()).isChunked();
        // Each subquery gets a nested reader built with the private constructor.
        children = new PagedRestReader[getQuery().getSize()];
        for (int i=0;i<children.length;i++) {
            children[i] = new PagedRestReader(getQuery().getChild(i), (RestConnection)session,this);
        }
    }

    /**
     * Nested readers share the top-level pager and are never streamable, so canPage is false for
     * them. Grandchildren are built with the same top-level parent.
     */
    private PagedRestReader(Query query, RestConnection connection, PagedRestReader parent) {
        super(query,connection,parent.pager);
        children = new PagedRestReader[getQuery().getSize()];
        nested = true;
        streamable = false;
        nodeReader = new ResultPager(connection, this, query, pager);
        for (int i = 0; i < children.length; i++) {
            children[i] = new PagedRestReader(getQuery().getChild(i), connection, parent);
        }
    }

    @Override
    protected boolean canPage() {
        // Paging is offered only for streamable readers whose operation's paging mode is neither
        // NONE nor TOKEN.
        if(!streamable)
            return false;
	PagingMode mode = ((RestOperation)getQuery().getRootNode().getDefinition()).getSession().getMode();
	if(mode!=PagingMode.NONE && mode!=PagingMode.TOKEN) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected HttpRequestTask nextRequest() throws PhoenixException {
        if(includeRows!=null && includeRows==false)
            return null;
        // hasPendingPage tells the result pager whether a page is still outstanding.
        return nodeReader.nextPage(hasPendingPage());
    }

    @Override
    protected boolean supportsRandomAccess() { return true; }

    @Override
    protected boolean supportsFetch() { return true; }

    final PagingSpec getConfig() { return config; }
    final String getBasePath() { return basePath; }
    /**
     * Reports whether the pager is done; nextRow only reopens the current result when this is
     * false.
     */
    final boolean hasIdentity() { return pager.isDone(); }

    @Override
    protected boolean nextRow() throws PhoenixException {
        if(logger.isEnabled()) {
            logger.reset();
            logger.put("queryCompleted", queryCompleted);
            logger.put("totalRows", rowsRead);
            logger.put("rowsWanted", limit);
            logger.put("rowInPage", rowInPage);
            logger.put("line", line);
            logger.put("column", column);
            logger.log(Level.FINER, "readNativeRow");
        }
        // Stops only once rowsRead exceeds limit, not when it equals it.
        if(rowsRead>limit) {
            queryCompleted = true;
            return false;
        }

        boolean found = false;
        // Each pass either reads a row from the open page or tries the next page; the loop ends on
        // a row or when the pager has no next page.
        while(true) {
            found = tryReadRow();
            if(found) {
                rowInPage++;
                break;
            } else {
                // The page counts as the last one when it came back short and no token label is
                // set. For example, with pageSize 50 and rowInPage 19 (20 rows read), 20 < 50
                // holds and the query completes. With rowInPage 49 (50 rows read), 50 < 50 fails,
                // so the reader tries for another page.
                queryCompleted = rowInPage + 1 < pageSize && pager.getLabel() == null;
                if(!queryCompleted) {
                    rowInPage = -1;
                    noMoreRows = false;
                    // While the pager is not done, the result is opened again and one more row is
                    // tried before falling through to page advance.
                    if (!hasIdentity()) {
                        currentResult = (StreamingResult) openResult();
                        if (currentResult != null) {
                            found = tryReadRow();
                            if (found) {
                                rowInPage++;
                                break;
                            }
                        }
                    }
                }
            }
            // The exhausted page's reader is closed before the next page is requested.
            if(reader!=null) {
                closeReader();
            }

            if(!((PxRestPager) pager).hasNextPage()) {
                found = false;
                break;
            }
            // The result pager restarts at offset 0 with the rows still wanted, limit minus
            // rowsRead.
            nodeReader.reset(0, limit - rowsRead);
            // Dividing Integer.MAX_VALUE keeps limit times fetch count within int range.
            // getFetchSize must not be zero here.
            setPageLimit(Integer.MAX_VALUE/getFetchSize());

            currentResult=(StreamingResult) openResult();
            noMoreRows = false;
        }
        return found;
    }

    /**
     * Returns true only after readRow has consumed a complete row. It returns false when the page
     * is marked exhausted, when no further object start is found, or when no stream can be opened.
     */
    protected boolean tryReadRow() throws PhoenixException {
        if(logger.isEnabled()) {
            logger.reset();
            logger.put("positionedOnStartOfRow", positionedOnStartOfRow);
            logger.put("noMoreRows", noMoreRows);
            logger.put("identity", hasIdentity());
            logger.put("line", line);
            logger.put("column", column);
            logger.log(Level.FINER, "readNativeRowImpl");
        }

        if(noMoreRows) {
            return false;
        }

        if(nested) {
        }

        // With an open reader the stream must first be moved past the previous row to the next
        // object start.
        if(reader != null && !seekObjectStart()) {
            return false;
        }

        if (reader == null && !openNextFile()) {
            return false;
        }
        if(positionedOnStartOfRow) {
            readRow();
            return true;
        }
        return false;
    }

    private final boolean openNextFile()throws PhoenixException  {
        if(logger.isEnabled()) {
            logger.reset();
            logger.log(Level.FINER, "openFile");
        }
        // A missing result or a result with no stream counts as no page, not as an error.
        if(currentResult==null) {
            return false;
        }
        CachingInputStream stream = currentResult.getStream();
        if(stream==null) {
            return false;
        }
        if(logger.isEnabled()) {
            logger.reset();
            logger.put("stream", Strings.removeChars(stream.toString(),"\t\n\r"));
            logger.log(Level.FINER, "openFile");
        }

        // line, column, offset and first significant character of the stream
    	int[] p;
	try {
            p =
                tokenizer.extractPositions(this,stream);
        } catch (IOException ex) {
            throw PhoenixErrors.ioError(ex);
        }

        // When listMetadata is set and the stream opens with '[', the earlier wrappedInArray value
        // is kept, because the bracket belongs to the list row.
        if(listMetadata==null || p[3]!='[') {
            wrappedInArray = p[3]=='[';
        }

        // The pending offset and position are applied only on the first page opened, because
        // prefix and suffix are cleared right after. For example, with pageSize 100 and
        // pendingOffset 40, the pager skips back by 60 and pageSize becomes 40. The reader is then
        // repositioned at the new offset.
        boolean ensureLimit=false;
        if(prefix!=null) {
            if(pendingOffset>0 && pendingOffset!=pageSize) {
                nodeReader.skip(-pageSize + pendingOffset);
                pageSize = pendingOffset;
                ensureLimit=true;
            }
            prefix = null;
        }
        if(suffix!=null) {
            if(pendingPosition>=0) {
                ensureLimit=true;
                nodeReader.setLimit(pendingPosition);
            }
            suffix = null;
        }
        if(ensureLimit) {
            repositionAt(nodeReader.getOffset(), pendingPosition);
        }

        // line, column and position are seeded from the tokenizer so that later parse errors
        // report positions in the stream.
        reader = new BufferedReader(new InputStreamReader(
                stream, Strings.CHARSET));
        line=p[0];
        column=p[1];
        position=p[2];
        markLine=0;
        markColumn=0;
        escaped=false;
        positionedOnStartOfRow = true;

        // In array mode, the opening '[' and any whitespace are consumed. A ']' means an empty
        // page and closes the reader, a '{' is pushed back for readRow, and any other character
        // fails with 9949.
        if(wrappedInArray) {
            expectChar('[');
            char ch;
            while(true) {
                ch = readChar();
                switch((int) ch) {
                    case -1:
                    case ']':
                        closeReader();
                        return false;
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r':
                        break;
                    case '{':
                        rewind();
                        return true;
                    default: {
                        fail(9949, "{", Character.toString((char) ch)); break;
                    }
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Marks the page used up; noMoreRows stays set until nextRow opens another result.
     */
    private final void closeReader() {
        noMoreRows=true;
        positionedOnStartOfRow=false;
        Strings.closeQuietly(reader);
        reader = null;
    }

    private final void readRow() {
        if(logger.isEnabled()) {
            logger.reset();
            logger.put("positionedOnStartOfRow", positionedOnStartOfRow);
            logger.put("noMoreRows", noMoreRows);
            logger.put("line",line);
            logger.put("column",column);
            logger.log(Level.FINER, "readRow");
        }

        RowValue row=null;
        // In object mode each row is {name:value,...}, and values are stored at positions 0, 1, 2
        // in read order; an empty {} gives a row with no values. In list mode a single element
        // named after the list field is read, with no braces.
        if(listMetadata==null) {
            expectChar('{');
        }
        row = createRow();

        int kk=0;
        if(!acceptChar('}')) {
            do {
                DataRow o;
                if (listMetadata == null) {
                    o = readNamedElement();
                } else {
                    o = readElement(listMetadata.getName());
                }
                row.add(kk++, o);
            } while (listMetadata == null && acceptChar(','));
            if (listMetadata == null) {
                expectChar('}');
            }
        }
        positionedOnStartOfRow = false;
    }

    /**
     * Advances from the end of one row to the start of the next. It returns true only when a '{'
     * is found and pushed back, and false after closing the reader at the end of the page.
     */
    private final boolean seekObjectStart() {
        if(positionedOnStartOfRow)
            return true;
        // The flag is set before scanning, so a call after a true result returns at once without
        // reading.
        positionedOnStartOfRow = true;
        character:
        while(true) {
            int c = readRawChar(false);
            switch(c) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    continue character;
                // Separating commas are skipped only inside a strict array; with lenient set, or
                // outside an array, a comma falls through to fail(9953).
                case ',':
                    if (wrappedInArray && !lenient) {
                        continue character;
                    }
                    break;
                case '{':
                    if(lenient || wrappedInArray) {
                        rewind();
                        return true;
                    }
                    break;
                case '}':
                    if(!wrappedInArray) {
                        closeReader();
                        return false;
                    }
                    break;
                case ']':
                    if(wrappedInArray) {
                        closeReader();
                        return false;
                    }
                    break;
                // End of input inside a strict array is an error; in every other mode it simply
                // ends the page.
                case -1:
                    if(!lenient && wrappedInArray) {
                        fail(9952);
                        break;
                    }
                    closeReader();
                    return false;
                default:
                    break;
            }
            fail(9953, Character.toString((char) c));
        }
    }

    final void setIdentity(String identity) {
        // The label set here is what nextRow and the request processor check to decide whether a
        // token page follows.
        pager.setLabel(identity);
    }
    final void setIncludeRows(boolean value) { includeRows = value; }
    final boolean isWrappedInArray() { return wrappedInArray; }
    final void setPendingOffset(int offset) { this.pendingOffset = offset; }
    final void setPendingPosition(int position) { this.pendingPosition = position; }
}
