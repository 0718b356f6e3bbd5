/*
 * Fetches one page for a streaming result and passes it on through the result's stream, which the
 * reader then parses. A null stream tells the reader that no data remains. When the pager yields
 * no next request, it returns the adapter's serialized schema as a one-row JSON document.
 * Otherwise it sends an HTTP request and stores the response body, converting HTML tables first.
 * processRequest returns null on every path, so callers must look at the stream, not the return
 * value.
 */
package dratalix.jdbc.pxrest.adapter;

import java.util.ArrayList;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ActiveSession;
import dratalix.autorestphoenix.api.Tagged;
import dratalix.autorestphoenix.api.TypeInfo;
import dratalix.autorestphoenix.api.StreamingResult;
import dratalix.autorestphoenix.api.core.CachingInputStream;
import dratalix.autorestphoenix.api.core.ResponseFormat;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.PagingMode;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.jdbc.pxrest.scanner.HtmlTabularScanner;

public class HttpRequestProcessor extends ActiveSession {
    public HttpRequestProcessor(AbstractSession parent) {
        super(parent);
    }

    @Override
    public void onOpen(AbstractSession parent) {

    }

    @Override
    public void onClose(AbstractSession parent) {

    }

    @Override
    public TypeInfo processRequest(AbstractSession parent, Tagged requestInfo) {
        StreamingResult rsi = (StreamingResult) requestInfo;
        PxRestPager pager = (PxRestPager) rsi.getCursor();

	// A positive size means a page was already delivered. With paging mode NONE there is never a
	// second page, and in TOKEN mode a null label means the last response gave no continuation
	// token, so both cases end the data here.
	if(rsi.getSize()>0 && pager.getOwnerNode().getSession().getMode()==PagingMode.NONE) {
            rsi.setStream((CachingInputStream) null);
            return null;
        } else if(rsi.getSize()>0 && pager.getOwnerNode().getSession().getMode()==PagingMode.TOKEN && pager.getLabel()==null) {
            rsi.setStream((CachingInputStream) null);
            return null;
        }

        UrlCodec nextUrl = pager.nextPageRequest(rsi);

        RestOperation n = pager.getOwnerNode();

        // A null request skips the service call: the schema bytes are wrapped as
        // [{"ID":1,"CONTENT":text}] so the reader sees exactly one row. The casts require the
        // session to be a RestConnection and the schema source to be a RestAdapter.
        if(nextUrl==null) {
            byte[] data = ((RestAdapter) n.getParent().getSchemaSource()).serialize(parent, ((RestConnection) parent).getScanner());
            ArrayNode arr = Strings.MAPPER.createArrayNode();
	    ObjectNode obj = Strings.MAPPER.createObjectNode();
            arr.add(obj);
            obj.put("ID",1);
            obj.put("CONTENT",new String(data, Strings.CHARSET));
            try {
                rsi.setStream(new CachingInputStream(Strings.MAPPER.writer().writeValueAsBytes(arr)));
            } catch (JsonProcessingException ex) {
                rsi.setStream((CachingInputStream) null);
            }
        } else {
            HttpRequestBase request = nextUrl.toHttpRequest();

            // setHeader replaces a header of the same name, so order matters: the fixed defaults
            // come first, then the URL codec's headers, then the operation's own headers, and
            // later ones override earlier ones. Content-Type is only set on requests that carry a
            // body.
            request.setHeader(Strings.ACCEPT_HEADER);

	    request.setHeader(Strings.DEFAULT_HEADER);
            if(request instanceof HttpEntityEnclosingRequestBase) {
	        request.setHeader(Strings.CONTENT_TYPE_HEADER);
            }

            nextUrl.applyHeaders(request);

            NameValuePair[] nameValuePairs = n.getHeaders();
            if(nameValuePairs!=null) {
                for(NameValuePair nameValuePair : nameValuePairs) {
                    request.setHeader(nameValuePair.getName(), nameValuePair.getValue());
                }
            }

            ApiResponse requestCtx = parent.execute(request, OperationKind.SELECT, null,ResponseFormat.STREAM_JSON,"RestRequest");
            CachingInputStream result = requestCtx.getStream();
            // When the response came back as HTML, the stream is replaced by the one the table
            // scanner builds from that page.
            if(requestCtx.getFormat()==ResponseFormat.HTML) {
                HtmlTabularScanner scanner = new HtmlTabularScanner();
                result = new CachingInputStream(scanner.scan(requestCtx));
            }

            // An empty response clears the stream, even after HTML conversion, and that ends the
            // rows for this result.
            if(requestCtx.isEmpty()) {
                rsi.setStream((CachingInputStream) null);
            } else {
                rsi.setStream(result);
            }
        }

	return null;
    }
}
