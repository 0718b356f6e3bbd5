package dratalix.autorestphoenix.api.core;

import java.io.IOException;
import java.io.OutputStream;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;

import dratalix.autorestphoenix.api.PhoenixErrors;

/**
 * Renders durations (milliseconds as h:mm:ss.SSS) and indented JSON for logs and exports.
 */
public final class DurationFormatter {

   private DurationFormatter() {
   }

   public static String format(long millis) {
      long ms = Math.abs(millis);
      return String.format("%s%d:%02d:%02d.%03d", millis < 0 ? "-" : "", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
   }

   /** Writes root as indented JSON text; indent is the spaces per level (below 0: two). */
   public static void writeJson(OutputStream out, JsonNode root, int indent) {
      try {
         DefaultIndenter step = new DefaultIndenter(" ".repeat(indent < 0 ? 2 : indent), "\n");
         Strings.MAPPER.writer(new DefaultPrettyPrinter().withObjectIndenter(step).withArrayIndenter(step))
               .writeValue(out, root);
      } catch (IOException e) {
         throw PhoenixErrors.ioError(e);
      }
   }
}
