package dratalix.jdbc.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.StatusLine;

/**
 * Result of {@link RestTransport#execute}
 */
public interface JsonResponse extends StatusLine
{
    /**
     * Returns the response body as json
     */
    JsonNode getJsonBody();
}
