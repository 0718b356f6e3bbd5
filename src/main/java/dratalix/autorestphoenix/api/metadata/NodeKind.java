/*
 * Enumerates node kinds, of which only JSONIFIED, NORMALIZED, UNWOUND and FLATTENED carry a
 * ColumnTransform; getTransform returns null for the other seven.
 */
package dratalix.autorestphoenix.api.metadata;

enum NodeKind
{
  PACKAGE, TABLE, FIELD, 
  JSONIFIED(ColumnTransform.JSONIFY), NORMALIZED(ColumnTransform.NORMALIZE), 
  UNWOUND(ColumnTransform.UNWIND), FLATTENED(ColumnTransform.FLATTEN), 
  POSITION, KEY, VALUE, INDEX;

  private ColumnTransform transform = null;

  private NodeKind() { }

  private NodeKind(ColumnTransform transform) { this.transform = transform; }

  public ColumnTransform getTransform()
  {
    return this.transform;
  }
}
