package dratalix.jdbc.pxrest.adapter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.type.Base64Encoder;
import dratalix.autorestphoenix.api.type.BinaryValue;
import dratalix.autorestphoenix.api.type.DateTimeValue;
import dratalix.autorestphoenix.api.type.TimeValue;
import dratalix.autorestphoenix.api.type.ValueConverter;

/**
 * Formats a cell value so that it is compatible with a string-oriented
 * format like JSON, optionally using a custom date format.
 */
public class ValueFormatter {

    /**
     * Null in gives null out; BigDecimal is always written in plain notation whatever the type,
     * e.g. 1E+3 becomes "1000". Numeric cases are never quoted.
     */
    public static final String formatValue(int type, Object val, String format, boolean quoted) {
 
        if (val == null) {
            return null;
        }

        if (val instanceof BigDecimal) {
            return ((BigDecimal)val).toPlainString();
        }
        
        switch (type) {
            case -11:
            case -4:
            case 30:
            case 60:
            case 61:
                /*
                || Encode the binary array into a Base64 string. If desired,
                || add leading and trailing quotes.
                */
                BinaryValue bin = (BinaryValue)val;
                // Only getLength() bytes of the binary value are encoded.
                char[] buf = Base64Encoder.encode(bin.getBytes(), 0, null, 0, (int)bin.getLength());
                
                if (quoted) {
                    // Quotes are added directly because Base64 output never needs escaping.
                    char[] b2 = new char[buf.length + 2];
                    
                    b2[0] = '"';
                    b2[buf.length+1] = '"';
                    System.arraycopy(buf, 0, b2, 1, buf.length);
                    buf = b2;
                }
                return new String(buf);

            case -6:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
            case 16:
            case 25:
                return val.toString();
                
            case -10:
            case -9:
            case -8:
            case -1:
            case 1:
            case 12:
            case 40:
                /*
                || Formatting a string value requires that any escape characters
                || be properly encoded.
                */
                if (quoted) {
                    // These cases require a String value; quoting escapes it as JSON string
                    // content.
                    return quoteString((String)val);
                }
                return (String) val;
                
            case 93:
                /*
                || Take the number of milliseconds since 1970 as-is and format
                || it in the default time zone.
                */
                DateTimeValue dt = (DateTimeValue)val;
                long dtime = ValueConverter.toMillis(dt);
                
                return formatDate(dtime, 0, format == null ? "yyyy-MM-dd'T'HH:mm:ss.SSS" :  format, quoted);
                
            case 95:
                /*
                || Take the number of milliseconds since 1970 and format it
                || using the value's own time zone offset.
                */
                dt = (DateTimeValue)val;
                dtime = ValueConverter.toMillis(dt);
                
                // formatDate treats an offset of 0 as no offset and formats in
                // Strings.DEFAULT_ZONE.
                return formatDate(dtime, dt.getZoneOffset(), format == null ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" :  format, quoted);
                
            case 92:
                /*
                || Take the time as-is.
                */
                TimeValue tm = (TimeValue)val;
                dtime = ValueConverter.toMillis(tm);
                
                return formatDate(dtime, 0, format == null ? "HH:mm:ss.SSS" :  format, quoted);
                
            case 94:
                /*
                || Time with time zone.
                */
               tm = (TimeValue)val;
               dtime = ValueConverter.toMillis(tm);
                
                return formatDate(dtime, tm.getZoneOffset(), format == null ? "HH:mm:ss.SSSZ" :  format, quoted);
                
            case 91:
                /*
                || Ignore the time and take only the date. We may have an underlying time value so
                || just strip it from the date, regardless whether it exists or not.
                */
                dt = (DateTimeValue)val;
                dtime = ValueConverter.toMillis(dt);
                long localTime = (dtime < 0 ? -dtime : dtime);
                
                // Subtracts the milliseconds past midnight UTC, e.g. 90,000,000 leaves 3,600,000
                // over, giving 86,400,000.
                localTime = localTime % 86400000L;
                if (localTime > 0) {
                    localTime = -localTime;
                }
                dtime += localTime;
                
                return formatDate(dtime, 0, format == null ? "yyyy-MM-dd" :  format, quoted);
        }
        return val.toString();
    }

    private static final String formatDate(long dtime, int tzOffset, String format, boolean quoted) {
        
        /*
        || "#s" and "#ms" produce the number of seconds or milliseconds since
        || 1970; any other format is used as a date pattern.
        */
        if ("#s".equals(format.toLowerCase()))
        {
            return Long.toString(dtime / 1000);
        }
        if ("#ms".equals(format.toLowerCase()))
        {
            return Long.toString(dtime);
        }

        SimpleDateFormat dformat = new SimpleDateFormat(format);
        TimeZone tz;
        
        // The offset is in milliseconds, as getAvailableIDs expects, and the first zone ID with
        // that raw offset is used.
        if (tzOffset == 0) {
            tz = Strings.DEFAULT_ZONE;
        }
        else {
            /*
            || Set the time zone offset as specified. If the offset doesn't match
            || any known zone, use the default zone.
            */
            String[] idList = TimeZone.getAvailableIDs(tzOffset);
            
            tz = (idList.length == 0 ? Strings.DEFAULT_ZONE : TimeZone.getTimeZone(idList[0]));
        }
        
        Calendar calendar = Calendar.getInstance(tz);
        
        calendar.setTimeInMillis(dtime);
        
        String str = dformat.format(calendar.getTime());
        
        if (quoted) {
            return quoteString(str);
        }
        return str;

    }

    private static final String quoteString(String val) {
 
        // The encoder escapes the content only; the surrounding quotes are added here.
        char[] buf = JsonStringEncoder.getInstance().quoteAsString(val);
        char[] b2 = new char[buf.length + 2];
        
        b2[0] = b2[buf.length+1] = '"';
        System.arraycopy(buf, 0, b2, 1, buf.length);

        return new String(b2);
    }
}
