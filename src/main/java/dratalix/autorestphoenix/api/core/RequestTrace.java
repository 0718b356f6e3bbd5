/*
 * Holds one HTTP exchange for a request trace. The constructor captures the fixed facts from the
 * request and response; the setters add the error, detected format, content type and row count
 * later, as they become known. toString renders everything on one line and leaves out the optional
 * parts that are still null.
 */
package dratalix.autorestphoenix.api.core;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * One HTTP exchange as the session keeps it when request traces are on: the SQL behind it, the
 * method, URI and status, the time taken, the row window asked for and what came back.
 */
public class RequestTrace {

   private final String sql;
   private final String method;
   private final String uri;
   private final int status;
   private final long duration;
   private final int offset;
   private final int limit;
   private final int maxRows;
   private Exception error;
   private ResponseFormat kind;
   private String contentType;
   /**
    * -1 marks a row count that was never set, so toString then prints rows=-1.
    */
   private int rowCount = -1;

   public RequestTrace(String sql, HttpRequestBase request, CloseableHttpResponse response, long duration,
         int offset, int limit, int maxRows) {
      this.sql = sql;
      this.method = request.getMethod();
      this.uri = request.getURI().toString();
      // A null response, as when the request failed before any reply, records status -1 instead of
      // dereferencing it.
      this.status = response == null ? -1 : response.getStatusLine().getStatusCode();
      this.duration = duration;
      this.offset = offset;
      this.limit = limit;
      this.maxRows = maxRows;
   }

   public void setError(Exception error) {
      this.error = error;
   }

   public void setKind(ResponseFormat kind) {
      this.kind = kind;
   }

   public void setContentType(String contentType) {
      this.contentType = contentType;
   }

   public void setRowCount(int rowCount) {
      this.rowCount = rowCount;
   }

   @Override
   public String toString() {
      // Duration uses h:mm:ss.SSS; for example, 3723004 ms gives 3723004/3600000 = 1 hour, 62 % 60
      // = 2 minutes, 3723 % 60 = 3 seconds and 4 ms, printed as 1:02:03.004.
      return method + ' ' + uri + " status=" + status + " duration=" + DurationFormatter.format(duration)
            + " offset=" + offset + " limit=" + limit + " maxRows=" + maxRows + " rows=" + rowCount
            + (kind == null ? "" : " kind=" + kind) + (contentType == null ? "" : " type=" + contentType)
            + (error == null ? "" : " error=" + error) + (sql == null ? "" : " sql=" + sql);
   }
}
