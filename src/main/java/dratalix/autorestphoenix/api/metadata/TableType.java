/*
 * Lists the two table kinds with their numeric codes and parses names leniently, defaulting to
 * TABLE.
 */
package dratalix.autorestphoenix.api.metadata;

public enum TableType {

  TABLE(4),

  VIEW(8);

  private final int value;

  private final static TableType DEFAULT_TYPE = TABLE;

  private TableType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public boolean isDefault() {
    return this == DEFAULT_TYPE;
  }

  /**
   * Trims and uppercases, so " view" gives VIEW; null, empty or unknown text gives TABLE.
   */
  public static TableType parse(String value) {
    try {
      if (value != null && !value.isEmpty())
        return TableType.valueOf(value.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
    }
    return DEFAULT_TYPE;
  }

}
