/*
 * Cursor that AutoRESTSession.openCursor creates for each query; it reads pages with the inherited
 * PagedRestReader logic unchanged.
 */
package dratalix.jdbc.autorest.adapter;

import dratalix.autorestphoenix.api.query.Query;
import dratalix.jdbc.pxrest.adapter.PagedRestReader;
import dratalix.jdbc.pxrest.adapter.PxRestPager;
import dratalix.jdbc.pxrest.adapter.RestConnection;

public class AutoRESTRequestIo
  extends PagedRestReader
{
  AutoRESTRequestIo(Query query, RestConnection session, PxRestPager pager)
  {
    super(query, session, pager);
  }
}
