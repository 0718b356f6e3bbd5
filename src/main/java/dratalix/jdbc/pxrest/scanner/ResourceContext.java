/*
 * Holds a request path, its ValueProfile node and the resource's parameters, which are read once
 * in the constructor; only the path can change later.
 */
package dratalix.jdbc.pxrest.scanner;

import org.apache.http.NameValuePair;
import dratalix.jdbc.pxrest.adapter.RestResource;

public class ResourceContext {
  private final ValueProfile node;
  private String path;
  private final NameValuePair[] headers;
  
  public ResourceContext(String path, ValueProfile node, RestResource requestParams) {
    this.path = path;
    this.node = node;
    this.headers = requestParams.getParameters();
  }
  
  public ValueProfile getNode() {
    return node;
  }
  
  public String getPath() {
    return path;
  }
  
  public NameValuePair[] getHeaders() {
    return headers;
  }
  
  /**
   * Changes this context in place and returns it; path "b" with prefix "a" becomes "a/b".
   */
  public ResourceContext prefixPath(String prefix) {
    this.path = prefix+'/'+this.path;
    return this;
  }

}
