/*
 * Checks MetadataLoader.resolveReferences on JSON service descriptions parsed into Jackson trees.
 * Each test builds a document from single-quoted text, calls the method with null for every
 * argument except the address and the tree, then checks the same tree afterwards. The method
 * returns true for the acyclic document and false for the one whose schema refers to itself.
 */
package dratalix.autorestphoenix.api.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** "$ref" in a service description: the referenced schema is copied in place, a cycle ends the walk. */
class MetadataLoaderTest
{
   /**
    * Passed only as the document's address; the tests never open it.
    */
   private static final String URI = "http://127.0.0.1/openapi.json";

   private static JsonNode json(String text) throws Exception
   {
      // Turning each single quote into a double quote lets JSON be written in Java strings without
      // escapes, so the text can hold no literal apostrophe.
      return new ObjectMapper().readTree(text.replace('\'', '"'));
   }

   @Test
   void referencesAreCopiedInPlace() throws Exception
   {
      JsonNode doc = json("{'components': {'schemas': {"
            + "'Person': {'type': 'object', 'properties': {'name': {'type': 'string'}, 'address': {'$ref': '#/components/schemas/Address'}}},"
            + "'Address': {'type': 'object', 'properties': {'zip': {'type': 'string'}}}}},"
            + "'use': {'$ref': '#/components/schemas/Person'}}");
      // Address is referenced from inside Person, so the zip check below passes only if the copied
      // Person's own reference was resolved too.
      assertTrue(new MetadataLoader().resolveReferences(null, null, URI, doc, null));
      JsonNode use = doc.get("use");
      // The node under use no longer carries $ref itself.
      assertNull(use.get("$ref"));
      assertEquals("string", use.at("/properties/name/type").asText());
      assertEquals("string", use.at("/properties/address/properties/zip/type").asText());
   }

   @Test
   void aRecursiveReferenceIsReportedInsteadOfFollowedForever() throws Exception
   {
      // The use comes first, as paths come before components in a document.
      JsonNode doc = json("{'paths': {'/nodes': {'$ref': '#/components/schemas/Node'}}, 'components': {'schemas': {"
            + "'Node': {'type': 'object', 'properties': {'next': {'$ref': '#/components/schemas/Node'}}}}}}");
      // false reports the cycle through next, and the call returns rather than recursing without
      // end.
      assertFalse(new MetadataLoader().resolveReferences(null, null, URI, doc, null));
   }
}
