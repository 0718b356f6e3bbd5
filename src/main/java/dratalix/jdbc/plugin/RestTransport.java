package dratalix.jdbc.plugin;

import java.util.logging.Level;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Callback interface for performing Rest requests
 */
public interface RestTransport
{
    /**
     * Returns a URL by resolving the given path
     * @param path a path to be resolved into an absolute URL. 
     */
    String resolveUrl(String path);
    
    /**
     * Executes a rest request and returns a JsonResponse as a result.
     *
     * @param request - the rest request to execute
     * @return - the parsed response ( as JSON)
     */
    JsonResponse execute(HttpRequestBase request);
    
    /**
     * Is a certain level of log enabled at all
     * 
     * @param level
     */
    public boolean isLoggable(Level level);
    
    /**
     * Log by the given level
     * @param level
     * @param message the message to log
     */
    public void log(Level level, String message);
}
