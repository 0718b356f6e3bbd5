/*
 * Extends the cloud data source with proxy host, port, user and password plus a refreshSchema
 * flag. Both serialized forms take the superclass output first and add the proxy keys after it.
 * The String setters map null to "".
 */
package dratalix.autorestphoenix.jdbcx;

import java.sql.SQLException;

import javax.naming.Reference;

public class ProxyCloudDataSource
extends CloudDataSource
{
  private static String revision = "$Revision: #5 $";
  private static final long serialVersionUID = 1L;
  String proxyHost = "";
  int proxyPort = 0;
  String proxyUser = "";
  String proxyPassword = "";
  boolean refreshSchema = false;
  
  public String getProxyHost()
  {
    return this.proxyHost;
  }
  
  public void setProxyHost(String proxyHost)
  {
    this.proxyHost = (proxyHost == null ? "" : proxyHost);
  }
  
  public int getProxyPort()
  {
    return this.proxyPort;
  }
  
  public void setProxyPort(int proxyPort)
  {
    this.proxyPort = proxyPort;
  }
  
  public String getProxyUser()
  {
    return this.proxyUser;
  }
  
  public void setProxyUser(String proxyUser)
  {
    this.proxyUser = (proxyUser == null ? "" : proxyUser);
  }
  
  public String getProxyPassword()
  {
    return this.proxyPassword;
  }
  
  public void setProxyPassword(String proxyPassword)
  {
    this.proxyPassword = (proxyPassword == null ? "" : proxyPassword);
  }
  
  public boolean getRefreshSchema()
  {
    return this.refreshSchema;
  }
  
  public void setRefreshSchema(boolean refreshSchema)
  {
    this.refreshSchema = refreshSchema;
  }
  
  @Override
  protected void implAddProperties(Reference ref)
  {
    super.implAddProperties(ref);
    upsertReference(ref, "proxyhost", this.proxyHost);
    // The port is written even when it is 0, unlike the defaulted numeric settings in the
    // superclass.
    upsertReference(ref, "proxyport", Integer.toString(this.proxyPort));
    upsertReference(ref, "proxyuser", this.proxyUser);
    upsertReference(ref, "proxypassword", this.proxyPassword);
    // The flag is written only when true, so a reference without "refreshschema" stands for false.
    if (this.refreshSchema) {
      upsertReference(ref, "refreshschema", Boolean.toString(this.refreshSchema));
    }
  }
  
  @Override
  protected String implGetPropertyNameValuePairs()
    throws SQLException
  {
    String superResult = super.implGetPropertyNameValuePairs();
    StringBuilder builder = new StringBuilder();
    // When the superclass string is non-empty, append adds the ';' separator before the first
    // proxy pair. When it is empty, the proxy pairs start the string.
    if (superResult != null) {
      builder.append(superResult);
    }
    // An empty host still produces "proxyhost=", because only null is skipped.
    if (this.proxyHost != null) {
      append(builder, "proxyhost", this.proxyHost);
    }
    append(builder, "proxyport", Integer.toString(this.proxyPort));
    if (this.proxyUser != null) {
      append(builder, "proxyuser", this.proxyUser);
    }
    if (this.proxyPassword != null) {
      append(builder, "proxypassword", this.proxyPassword);
    }
    if (this.refreshSchema) {
      append(builder, "refreshschema", Boolean.toString(this.refreshSchema));
    }
    return builder.toString();
  }
}
