package dratalix.autorestphoenix.api.metadata;

enum NodeKind
{
  PACKAGE, TABLE, FIELD, 
  JSONIFIED(Transform.JSONIFY), NORMALIZED(Transform.NORMALIZE), 
  UNWOUND(Transform.UNWIND), FLATTENED(Transform.FLATTEN), 
  POSITION, KEY, VALUE, INDEX;

  private Transform transform = null;

  private NodeKind() { }

  private NodeKind(Transform transform) { this.transform = transform; }

  /**
   * Only JSONIFIED, NORMALIZED, UNWOUND and FLATTENED carry a transform. The others return null.
   */
  public Transform getTransform()
  {
    return this.transform;
  }
}
