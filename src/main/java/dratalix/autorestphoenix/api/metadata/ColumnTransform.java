package dratalix.autorestphoenix.api.metadata;

/**
 * What the mapping does with a complex field: one JSON text column (JSONIFY), one column per
 * element or member (FLATTEN), a child table (NORMALIZE), parent rows repeated per element
 * (UNWIND), or nothing in the mapping file (NATIVE).
 */
public enum ColumnTransform
{
  JSONIFY, FLATTEN, NORMALIZE, UNWIND, NATIVE;
}
