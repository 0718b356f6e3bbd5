package dratalix.autorestphoenix.api.zephyr.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.util.TimeZone;

import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.type.TemporalFactory;
import dratalix.autorestphoenix.api.type.TimeValue;

/**
 * Parses time-of-day text: "#s"/"#ms" formatting reads seconds or milliseconds since midnight,
 * another formatting (not a "~" pattern) is a SimpleDateFormat pattern, otherwise ISO 8601
 * HH:mm[:ss[.fraction]] with an optional offset.
 */
public final class TimeParser
{
   private TimeParser()
   {
   }

   public static TimeValue parse(String text, ColumnDefinition column) throws ParseException
   {
      text = text.trim();
      String format = column == null ? null : column.getFormatting();
      if (format != null && !format.startsWith("~")) {
         long millis;
         if ("#s".equalsIgnoreCase(format))
            millis = Long.parseLong(text) * 1000L;
         else if ("#ms".equalsIgnoreCase(format))
            millis = Long.parseLong(text);
         else {
            SimpleDateFormat parser = new SimpleDateFormat(format);
            parser.setLenient(false);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            millis = parser.parse(text).getTime();
         }
         millis = Math.floorMod(millis, 86400000L);
         return TemporalFactory.create((int) (millis / 1000), (int) (millis % 1000) * 1000000, 3);
      }
      int dot = text.indexOf('.');
      int scale = 0;
      if (dot > 0)
         while (dot + 1 + scale < text.length() && Character.isDigit(text.charAt(dot + 1 + scale)))
            scale++;
      char last = text.charAt(text.length() - 1);
      if (last == 'Z' || text.lastIndexOf('+') > 0 || text.lastIndexOf('-') > 0) {
         OffsetTime time = OffsetTime.parse(text);
         return new TimeValue(time.toLocalTime().toSecondOfDay(), time.getNano(), time.getOffset().getTotalSeconds(), scale);
      }
      LocalTime time = LocalTime.parse(text);
      return TemporalFactory.create(time.toSecondOfDay(), time.getNano(), scale);
   }
}
