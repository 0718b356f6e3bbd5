package dratalix.autorestphoenix.api.core;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * What a handler builds for writing a row: a JSON body, or (not JSON) the row's values as form
 * parameters; and, when the handler knows them, the URL to send it to, the key the row gets and
 * whether the service changes the row so it must be read again.
 */
public class RequestBody {

   private List<NameValuePair> parameters;
   private String body;
   private boolean json = true;
   private String url;
   private Object keyValue;
   private boolean modified;

   public void setParameters(List<NameValuePair> parameters) {
      this.parameters = parameters;
   }

   public void setBody(String body) {
      this.body = body;
   }

   public void setJson(boolean json) {
      this.json = json;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public void setKeyValue(Object keyValue) {
      this.keyValue = keyValue;
   }

   public void setModified(boolean modified) {
      this.modified = modified;
   }

   /** The JSON text, or the form-encoded parameters of a plain body. */
   public String getBody() {
      if (json || parameters == null) return body;
      return URLEncodedUtils.format(parameters, Strings.CHARSET);
   }

   /** The form entity of a plain body; null for JSON, whose text is getBody(). */
   public HttpEntity getEntity() {
      return json || parameters == null ? null : new UrlEncodedFormEntity(parameters, Strings.CHARSET);
   }

   /** The URL given by the handler, or null for the table's own path. */
   public String getUrl() {
      return url;
   }

   /** The key given by the handler, or null to read it from the response. */
   public Object getKeyValue() {
      return keyValue;
   }

   public boolean isModified() {
      return modified;
   }
}
