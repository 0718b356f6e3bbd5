/*
 * Message catalog for AutoREST, declaring 10800 as its base message code.
 */
package dratalix.jdbc.autorest;

import dratalix.autorestphoenix.api.CloudMessageCatalog;

public class AutoRESTLocalMessages
  extends CloudMessageCatalog
{
  public static final int BASE_MESSAGE_CODE = 10800;
}
