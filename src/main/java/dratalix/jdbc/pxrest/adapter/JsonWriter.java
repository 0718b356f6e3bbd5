package dratalix.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import dratalix.jdbc.pxrest.scanner.TypeMappingOptions;

/**
 * Writes metadata into a JSON object.
 */
interface JsonWriter
{
   /**
    * Adds this object's entries to the given node instead of returning a new one.
    */
   void writeTo(ObjectNode node, TypeMappingOptions options);
}
