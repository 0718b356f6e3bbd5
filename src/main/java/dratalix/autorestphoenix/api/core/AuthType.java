package dratalix.autorestphoenix.api.core;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * The HTTP method of a request (not the authentication kind, which is api.auth.AuthType).
 */
public enum AuthType {
   GET,
   POST,
   PUT,
   PATCH,
   DELETE;

   /** A request of this method on uri; the entity, if any, goes into methods that carry one. */
   public HttpRequestBase createRequest(String uri, HttpEntity entity) {
      HttpRequestBase req;
      switch (this) {
         case POST: req = new HttpPost(uri); break;
         case PUT: req = new HttpPut(uri); break;
         case PATCH: req = new HttpPatch(uri); break;
         case DELETE: req = new HttpDelete(uri); break;
         default: req = new HttpGet(uri);
      }
      if (entity != null && req instanceof HttpEntityEnclosingRequestBase)
         ((HttpEntityEnclosingRequestBase) req).setEntity(entity);
      return req;
   }

   /**
    * The method whose exact name begins value followed by one separator that is not a letter
    * ("POST:https://..."), or null.
    */
   public static AuthType fromName(String value) {
      if (value == null) return null;
      for (AuthType t : values()) {
         int n = t.name().length();
         if (value.length() > n && value.startsWith(t.name()) && !Character.isLetter(value.charAt(n)))
            return t;
      }
      return null;
   }
}
