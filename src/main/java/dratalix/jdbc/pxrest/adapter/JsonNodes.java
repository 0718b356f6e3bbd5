/*
 * Static helpers that find a child of a JSON node through Strings.lookupNode and read it as text
 * or an Integer, answering null instead of failing when the child is missing or unusable.
 */
package dratalix.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import dratalix.autorestphoenix.api.core.Strings;

/*
|| This class exists solely to eliminate extra typing, as well as to simplify
|| some JSON processing, mostly errors in field types.
*/
public class JsonNodes {

    private JsonNodes()                             {}
    
    public static final JsonNode  getNode(JsonNode node, String attr) {
       
        return Strings.lookupNode(null, node, attr, true);
    }
    
    public static final String     getText(JsonNode node, String attr) {
        
        node = getNode(node, attr);
        // A JSON null child yields null rather than the text "null".
        return (node == null || node.isNull() ? null : node.asText());
    }
    
    public static final Integer getInteger(JsonNode node, String attr)
    {
        try {
            
            node = getNode(node, attr);
            
            if (node == null) {
                return null;
            }
            
            // Text such as "42" parses to 42, while the text "4.2" or a numeric 4.2 yields null.
            if (node.isIntegralNumber()) {
                return node.asInt();
            }
            
            if (node.isTextual()) {
                return Integer.parseInt(node.asText());
            }
        }
        catch (Exception ex) {
            ;
        }
        return null;
    }
}
