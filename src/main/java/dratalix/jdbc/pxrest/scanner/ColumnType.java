package dratalix.jdbc.pxrest.scanner;

import dratalix.autorestphoenix.api.type.DataType;

public class ColumnType {

  /**
   * Placeholder for the list type.
   */
  public static final ColumnType LIST = new ColumnType(DataType.List);

  /**
   * Placeholder for the map type.
   */
  public static final ColumnType MAP = new ColumnType(DataType.Map);

  /**
   * Placeholder for the UDT type.
   */
  public static final ColumnType UDT = new ColumnType(DataType.UDT);

  /**
   * VarChar type with a size of 255.
   */
  public static final ColumnType VARCHAR_255 = new ColumnType(DataType.VarChar, 255L, 0, false, null);
  
  /**
   * Separate placeholder for the list type.
   */
  public static final ColumnType LIST_UNSIZED = new ColumnType(DataType.List);

  public final DataType kind;
  public final long precision;
  public final int scale;
  public final boolean sizeKnown;
  public final String format;

  /**
   * Precision and scale are 0 and the size is marked unknown.
   */
  public ColumnType(DataType kind) {
    this.kind = kind;
    this.precision = 0;
    this.scale = 0;
    this.sizeKnown = false;
    this.format = null;
  }

  /**
   * List type of a given length; the length is kept in the scale.
   */
  public ColumnType(int length) {
    // A list whose length is kept in scale, with precision left at 0. For example [5] gives scale
    // 5.
    this.kind = DataType.List;
    this.precision = 0;
    this.scale = length;
    this.sizeKnown = false;
    this.format = null;
  }

  public ColumnType(DataType kind, long precision, int scale, boolean sizeKnown, String format) {
    this.kind = kind;
    this.precision = precision;
    this.scale = scale;
    this.sizeKnown = sizeKnown;
    this.format = format;
  }

}
