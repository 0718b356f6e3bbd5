package dratalix.autorestphoenix.api.core;

import java.util.Locale;

/**
 * Case folding of SQL identifiers, independent of the default locale.
 */
public final class IdentifierCase {

   private IdentifierCase() {
   }

   public static String toUpper(String identifier) {
      return identifier == null ? null : identifier.toUpperCase(Locale.ROOT);
   }

   public static String toLower(String identifier) {
      return identifier == null ? null : identifier.toLowerCase(Locale.ROOT);
   }
}
