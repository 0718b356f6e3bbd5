package dratalix.autorestphoenix.api.zephyr.type;

import java.text.ParseException;
import java.time.LocalTime;
import java.time.OffsetTime;

import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.type.DateTimeValue;
import dratalix.autorestphoenix.api.type.TemporalFactory;
import dratalix.autorestphoenix.api.type.TimeValue;

/**
 * Parses time-of-day text: with a column formatting (not a "~" pattern) the text is read as
 * DateLiteralParser reads it and its time of day is kept; otherwise it is ISO 8601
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
         DateTimeValue value = DateLiteralParser.parse(text, column);
         return TemporalFactory.create((int) Math.floorMod(value.getSeconds(), 86400L), value.getNanos(), value.getScale());
      }
      int scale = DateLiteralParser.scaleOf(text);
      char last = text.charAt(text.length() - 1);
      if (last == 'Z' || text.lastIndexOf('+') > 0 || text.lastIndexOf('-') > 0) {
         OffsetTime time = OffsetTime.parse(text);
         return new TimeValue(time.toLocalTime().toSecondOfDay(), time.getNano(), time.getOffset().getTotalSeconds(), scale);
      }
      LocalTime time = LocalTime.parse(text);
      return TemporalFactory.create(time.toSecondOfDay(), time.getNano(), scale);
   }
}
