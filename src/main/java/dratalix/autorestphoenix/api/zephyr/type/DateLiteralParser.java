package dratalix.autorestphoenix.api.zephyr.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.TimeZone;

import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.type.DateTimeValue;
import dratalix.autorestphoenix.api.type.TemporalFactory;

/**
 * Parses date and timestamp text. A column formatting of "#s" or "#ms" reads seconds or
 * milliseconds since 1970; another formatting (not a "~" pattern) is a SimpleDateFormat pattern;
 * otherwise ISO 8601 dates and timestamps are read, with 'T' or a space before the time. Text
 * without an offset is read as UTC wall time.
 */
public final class DateLiteralParser
{
   private DateLiteralParser()
   {
   }

   /** The number of digits after the first point of the text. */
   static int scaleOf(String text)
   {
      int dot = text.indexOf('.');
      int scale = 0;
      if (dot > 0)
         while (dot + 1 + scale < text.length() && Character.isDigit(text.charAt(dot + 1 + scale)))
            scale++;
      return scale;
   }

   public static DateTimeValue parse(String text, ColumnDefinition column) throws ParseException
   {
      text = text.trim();
      String format = column == null ? null : column.getFormatting();
      if (format != null && !format.startsWith("~")) {
         if ("#s".equalsIgnoreCase(format))
            return TemporalFactory.create(Long.parseLong(text), 0, 0);
         if ("#ms".equalsIgnoreCase(format))
            return TemporalFactory.fromMillis(Long.parseLong(text), 0, 3);
         SimpleDateFormat parser = new SimpleDateFormat(format);
         parser.setLenient(false);
         parser.setTimeZone(TimeZone.getTimeZone("UTC"));
         return TemporalFactory.fromMillis(parser.parse(text).getTime(), 0, format.contains("S") ? 3 : 0);
      }
      if (text.length() > 10 && text.charAt(10) == ' ')
         text = text.substring(0, 10) + 'T' + text.substring(11);
      int scale = scaleOf(text);
      if (text.length() <= 10)
         return TemporalFactory.create(LocalDate.parse(text).toEpochDay() * 86400L, 0, 0);
      TemporalAccessor parsed = java.time.format.DateTimeFormatter.ISO_DATE_TIME.parse(text);
      if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
         OffsetDateTime time = OffsetDateTime.from(parsed);
         return new DateTimeValue(time.toEpochSecond(), time.getNano(), time.getOffset().getTotalSeconds(), scale);
      }
      LocalDateTime time = LocalDateTime.from(parsed);
      return TemporalFactory.create(time.toEpochSecond(ZoneOffset.UTC), time.getNano(), scale);
   }
}
