/*
 * Supplies AutoREST connection details: a fixed product name, SQL type names looked up in the
 * shared type mapper, and catalog names built from the given name and the serverName property.
 */
package dratalix.jdbc.autorest;

import dratalix.autorestphoenix.api.BaseConnection;
import dratalix.jdbc.autorest.adapter.AutoRESTProperties;
import dratalix.jdbc.autorestbase.AutoRESTConnectionBase;
import dratalix.jdbc.pxrest.adapter.SqlTypeMapper;

public class AutoRESTImplConnection
  extends BaseConnection
{
  @Override
  public String getProductName()
  {
    return "AutoREST";
  }
  
  @Override
  public String getTypeName(int dataType)
  {
    return SqlTypeMapper.INSTANCE.lookupColumn(dataType).getName();
  }
  
  /**
   * Example: input "SALES" with serverName "srv1" gives "SALES_srv1"; a null or empty input with
   * no server set gives "USER".
   */
  @Override
  public String qualifyName(String inName)
  {
    String catalogName = inName;
    if ((catalogName == null) || (catalogName.isEmpty())) {
      catalogName = "USER";
    }
    String server = ((AutoRESTConnectionBase)this).props.getProperty(AutoRESTProperties.SERVER_NAME);
    if ((server != null) && (!server.isEmpty())) {
      catalogName = catalogName + "_" + server;
    }
    return catalogName;
  }
}
