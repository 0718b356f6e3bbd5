package dratalix.autorestphoenix.api.core;

/**
 * What the session does with a response, as named by the "*http.NNN" status rules.
 */
public enum ResponseStatus {
   OK,
   ZERO_ROWS,
   RETRY_AFTER,
   RETRY_ONCE,
   RETRY_GOOGLE,
   RETRY_AWS,
   RETRY_FIXED,
   RESET,
   REAUTHENTICATE,
   FAIL;

   /** The status of that name, in any case, or null. */
   public static ResponseStatus parse(String name) {
      for (ResponseStatus s : values()) {
         if (s.name().equalsIgnoreCase(name == null ? null : name.trim())) return s;
      }
      return null;
   }
}
