/*
 * Lists the operation kinds, with a test for the four row-level data kinds, an exact name lookup,
 * and a lazily built string of initials.
 */
package dratalix.autorestphoenix.api.core;

public enum OperationKind {
  INSERT,
  SELECT,
  UPDATE,
  DELETE,
  LOGIN,
  API,
  GOODBYE;

  private static String initials = null;

  public boolean isDml() {
    return this == INSERT || this == SELECT || this == UPDATE || this == DELETE;
  }

  /**
   * Returns the lower-case first letters of all constants, in ordinal order.
   */
  public static String getInitials() {
    if (initials == null) {
      // Each first letter lands at its constant's ordinal, so INSERT gives 'i' at index 0, and so
      // on for all seven constants.
      char[] value = new char[OperationKind.values().length];
      for (OperationKind kind : OperationKind.values()) {
        value[kind.ordinal()] = Character.toLowerCase(kind.name().charAt(0));
      }
      initials = new String(value);
    }
    return initials;
  }

  public static OperationKind fromName(String name) {
    if (name == null) {
      return null;
    }
    for (OperationKind op : OperationKind.values()) {
      // Names are matched exactly and case-sensitively; an unknown name gives null.
      if (name.equals(op.toString())) {
        return op;
      }
    }
    return null;
  }
}
