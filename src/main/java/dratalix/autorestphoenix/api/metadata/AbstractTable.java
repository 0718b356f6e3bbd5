/*
 * Defines what any table exposes here: a name from getName3, a column index looked up by name, and
 * schema type information.
 */
package dratalix.autorestphoenix.api.metadata;

import dratalix.autorestphoenix.sql.SqlException;

public abstract class AbstractTable extends MetadataItem {

  static String revision = "$Revision: #3 $";

  public abstract String getName3();

  public abstract int getColumnIndex(String name) throws SqlException;

  public abstract SchemaSource getTypeInfo();

}
