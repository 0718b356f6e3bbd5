package dratalix.autorestphoenix.api.schematool;

/**
 * A column of a table as a MetadataSource lists it: name and SQL type name.
 */
public class ColumnInfo
{
  private final String name;
  private final String typeName;

  public ColumnInfo(String name, String typeName)
  {
    this.name = name;
    this.typeName = typeName;
  }

  public String getName()
  {
    return this.name;
  }

  public String getTypeName()
  {
    return this.typeName;
  }
}
