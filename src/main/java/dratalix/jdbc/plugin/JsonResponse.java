package dratalix.jdbc.plugin;

import dratalix.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import dratalix.autorest.externals.org.apache.http.StatusLine;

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
