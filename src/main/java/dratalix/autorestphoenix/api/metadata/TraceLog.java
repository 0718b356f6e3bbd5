package dratalix.autorestphoenix.api.metadata;

/**
 * Role of a family node within its table. FIELD is a plain column; the others are parts of the
 * table key: PRIMARY from the object itself, INHERITED from a parent table, APPENDED by an unwound
 * complex and ADDED by a normalized one. DONT_EVEN_TRY marks the package and table nodes.
 */
public enum TraceLog
{
  DONT_EVEN_TRY, FIELD, PRIMARY, INHERITED, APPENDED, ADDED;

  /**
   * True for the key roles, which children of a flattened complex keep.
   */
  public boolean isDefined()
  {
    return this != DONT_EVEN_TRY && this != FIELD;
  }

  /**
   * True for the roles whose columns are numbered into the table's primary key.
   */
  public boolean isCounted()
  {
    return this.ordinal() >= PRIMARY.ordinal();
  }
}
