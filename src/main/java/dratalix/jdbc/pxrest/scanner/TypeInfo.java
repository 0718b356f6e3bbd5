/*
 * Immutable holder of a data type with its precision and scale, created only inside this package.
 */
package dratalix.jdbc.pxrest.scanner;

import dratalix.autorestphoenix.api.type.DataType;

public class TypeInfo {

  public final int precision;
  public final int scale;
  public final DataType type;

  TypeInfo(final DataType type, final int precision, final int scale) {
    this.precision = precision;
    this.scale = scale;
    this.type = type;
  }
}
