/*
 * Builds PagingSpec objects straight from JSON option text parsed by Jackson, with no connection
 * involved. It checks which PagingMode follows from the "#..." keys that are present. It also
 * checks how a child spec takes its unset values from a parent spec and overrides the ones it
 * sets.
 */
package dratalix.jdbc.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import dratalix.autorestphoenix.api.core.PagingMode;

/** The paging mode a table of a .rest file gets from its "#..." options. */
class PagingSpecTest
{
   /**
    * parent is null for a top-level spec. The json is parsed into a tree before PagingSpec reads
    * its keys.
    */
   private static PagingSpec paging(PagingSpec parent, String json) throws Exception
   {
      return new PagingSpec(parent, new ObjectMapper().readTree(json));
   }

   @Test
   void modeFollowsTheParametersGiven() throws Exception
   {
      String size = "\"#maximumpagesize\": 2, \"#pagesizeparameter\": \"limit\"";
      // When both a row offset and a page number parameter are given, OFFSET is chosen.
      assertEquals(PagingMode.OFFSET, paging(null, "{" + size + ", \"#rowoffsetparameter\": \"offset\", \"#pagenumberparameter\": \"page\"}").getMode());
      // A page number parameter with no row offset parameter gives PAGE.
      assertEquals(PagingMode.PAGE, paging(null, "{" + size + ", \"#pagenumberparameter\": \"page\"}").getMode());
      // A next-page parameter together with the element holding the token gives TOKEN.
      PagingSpec token = paging(null, "{" + size + ", \"#nextpageparameter\": \"pageToken\", \"#nextpageelement\": \"/next\"}");
      assertEquals(PagingMode.TOKEN, token.getMode());
      assertEquals("pageToken", token.getNextPageParameter());
      // Without a page size parameter, or a page size, there is no paging.
      assertEquals(PagingMode.NONE, paging(null, "{\"#maximumpagesize\": 2, \"#rowoffsetparameter\": \"offset\"}").getMode());
      assertEquals(PagingMode.NONE, paging(null, "{\"#pagesizeparameter\": \"limit\", \"#rowoffsetparameter\": \"offset\"}").getMode());
   }

   @Test
   void aTableInheritsAndOverridesItsParent() throws Exception
   {
      PagingSpec parent = paging(null, "{\"#maximumpagesize\": 50, \"#pagesizeparameter\": \"limit\", \"#rowoffsetparameter\": \"offset\", \"#firstrownumber\": 1}");
      // The child sets only the page size. Its mode, first row number and offset parameter all
      // come from the parent.
      PagingSpec child = paging(parent, "{\"#maximumpagesize\": 10}");
      assertEquals(PagingMode.OFFSET, child.getMode());
      assertEquals(10, child.getMaximumPageSize());
      assertEquals(1, child.getFirstRowNumber());
      assertEquals("offset", child.getRowOffsetParameter());
      // A size given as text names the response element that holds the page size.
      assertEquals("meta/size", paging(parent, "{\"#maximumpagesize\": \"meta/size\"}").getPageSizeElement());
   }
}
