/*
 * Renders a typed column value as text and applies the session's length rules. convert switches on
 * the DataType of the incoming DataRow. String types go through extractMatchedValue, numbers
 * through toString, binaries through BinaryCodec and GUIDs through GuidFormatter. Temporal types
 * go through shared SimpleDateFormat instances that are locked while formatting. Structured and
 * interval types are only logged and yield null. A non-null result is then checked against
 * maxLength under the stringTruncationMethod property, and traced when finest logging is enabled.
 */
package dratalix.autorestphoenix.convert;

import java.text.SimpleDateFormat;
import java.util.Date;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.type.BinaryCodec;
import dratalix.autorestphoenix.api.type.BinaryValue;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.DateTimeValue;
import dratalix.autorestphoenix.api.type.GuidFormatter;
import dratalix.autorestphoenix.api.type.TimeValue;

public class StringConverter extends AbstractConverter<String> {

	private static final StringConverter INSTANCE = new StringConverter();
	
	public static final String DATE_PATTERN                 = "yyyy-MM-dd";            // ISO 8601 date notation (not zone sensitive)
	public static final String TIME_PATTERN					= "HH:mm:ss.SSS";          // ISO 8601 time notation (not zone sensitive)
	/**
	 * The trailing Z makes SimpleDateFormat append a numeric offset such as +0100.
	 */
	public static final String TIME_ZONE_PATTERN			= "HH:mm:ss.SSSZ"; 
	/**
	 * The quoted T is a literal separator between the date and the time, as in
	 * 2024-01-02T03:04:05.006.
	 */
	public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static final String TIMESTAMP_ZONE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	
	// SimpleDateFormat is not thread safe; callers synchronize on the instance
	private static final SimpleDateFormat DATE_FORMAT           = new SimpleDateFormat(DATE_PATTERN);
	/**
	 * None of these formats is given a time zone, so SimpleDateFormat formats in the JVM default
	 * zone.
	 */
	private static final SimpleDateFormat TIME_FORMAT			= new SimpleDateFormat(TIME_PATTERN);
	private static final SimpleDateFormat TIME_ZONE_FORMAT		= new SimpleDateFormat(TIME_ZONE_PATTERN);
	private static final SimpleDateFormat TIMESTAMP_FORMAT		= new SimpleDateFormat(TIMESTAMP_PATTERN);
	private static final SimpleDateFormat TIMESTAMP_ZONE_FORMAT	= new SimpleDateFormat(TIMESTAMP_ZONE_PATTERN);
	
	
	private StringConverter() {
	}

	public static StringConverter getInstance() {
		return INSTANCE;
	}
	
	@Override
	public String convert(AbstractSession session, MetadataField field, DataRow raw, long maxLength, int requestedScale) {
		String val = null;
		DataType type = raw.getType();
		// value is null when raw is not a TypedValue; the illegal-type branch falls back to
		// raw.toString() for its log message in that case.
		TypedValue value = (raw instanceof TypedValue) ? (TypedValue) raw : null;

		switch (type) {
			// structured types
			case Row:
			case UDT:
			case Tuple:
			case Set:
			case List:
			case Map:
			// intervals
			case IntervalYear:
			case IntervalYearToMonth:
			case IntervalMonth:
			case IntervalDay:
			case IntervalDayToHour:
			case IntervalDayToMinute:
			case IntervalDayToSecond:
			case IntervalHour:
			case IntervalHourToMinute:
			case IntervalHourToSecond:
			case IntervalMinute:
			case IntervalMinuteToSecond:
			case IntervalSecond:
				// val stays null, so the length check below is skipped and null is returned.
				logIllegalConversion(field, type, DataType.VarChar, value != null ? value.getValue() : raw.toString());
				break;

			// string types
			case Char:
			case VarChar:
			case LongVarChar:
			case NVarChar:
			case Clob:
			case VarCharIgnoreCase:
				val = extractMatchedValue(field, value);
				break;

			// numeric types
			case BigInt:
			case Bit:
			case Boolean:
			case Decimal:
			case Numeric:
			case Double:
			case Float:
			case Integer:
			case Real:
			case SmallInt:
			case TinyInt:
			case Position:
				// A Boolean, for example, becomes "true" or "false".
				val = value.getValue().toString();
				break;

			// binary types
			case LongVarBinary:
			case VarBinary:
			case Blob:
			case Binary:
				// The field's bytes are encoded to text by BinaryCodec; the result is then subject
				// to the same maxLength check as any other string.
				val = BinaryCodec.encode(((BinaryValue) value.getValue()).getBytes());
				break;
			case GUID:
				byte[] guidBytes = ((BinaryValue) value.getValue()).getBytes();
				// Any length other than 16 is logged. Shorter arrays leave val null, while longer
				// ones are still formatted by the next check.
				if (guidBytes.length != 16) {
					logIllegalConversion(field, type, DataType.VarChar, value.getValue());
				}
				if (guidBytes.length >= 16) {
					val = GuidFormatter.format(guidBytes);
				}
				break;

			// date/time types
			case Date:
				// Date values are DateTimeValue instances, so they share formatTimestamp with the
				// timestamp cases and only the pattern differs.
				DateTimeValue dateValue = (DateTimeValue) value.getValue();
				val = formatTimestamp(DATE_FORMAT, dateValue);
				break;
			case Time:
				val = formatTime(TIME_FORMAT, (TimeValue) value.getValue());
				break;
			case TimeWithTimeZone:
				val = formatTime(TIME_ZONE_FORMAT, (TimeValue) value.getValue());
				break;
			case Timestamp:
				val = formatTimestamp(TIMESTAMP_FORMAT, (DateTimeValue) value.getValue());
				break;
			case TimestampWithTimeZone:
				val = formatTimestamp(TIMESTAMP_ZONE_FORMAT, (DateTimeValue) value.getValue());
				break;
		}
		
		// Length overrun checking
		if (val != null && maxLength != 0) {
			if (val.length() > maxLength) {
				// Property values other than 1, 2 or 3 keep the over-long string as it is.
				switch (session.getProperties().getInteger("stringTruncationMethod")) {
					case 1: // Return null
						logTruncation(field, type, DataType.VarChar, value.getValue(), true);
						val = null;
						break;
					case 2: // Truncate
						logTruncation(field, type, DataType.VarChar, value.getValue(), false);
						// For example, "abcdef" with maxLength 4 becomes "abcd".
						val = val.substring(0, (int) maxLength);
						break;
					case 3: // Throw
						logTruncation(field, type, DataType.VarChar, value.getValue(), false);
						// The error carries the actual length and the limit, for example 6 and 4.
						throw PhoenixErrors.createError(9958, new Object[] { val.length(), maxLength });
				}
			}
		}

		// The session must be an AbstractDriverConnection to reach its logBuilder; the trace is
		// built only at the finest level.
		AsyncLogBuilder log = ((AbstractDriverConnection) session).logBuilder;
		if (log.isFinest()) {
			traceConversion(log, type, value, raw, val, "PxString");
		}
		return val;
	}
	
	private static String formatTime(SimpleDateFormat format, TimeValue dateTime) {
		// Nanoseconds are cut to whole milliseconds before formatting: seconds 3661 and nanos
		// 250999999 give 3661250 ms, which prints as 01:01:01.250 in UTC.
		long ms = dateTime.getSeconds() * 1000L + dateTime.getNanos() / 1000000;
		synchronized (format) {
			return format.format(new Date(ms));
		}
	}
	
	/**
	 * Same millisecond arithmetic as formatTime, applied to a DateTimeValue whose seconds are a
	 * long.
	 */
	private static String formatTimestamp(SimpleDateFormat format, DateTimeValue dateTime) {
		long ms = dateTime.getSeconds() * 1000L + dateTime.getNanos() / 1000000;
		synchronized (format) {
			return format.format(new Date(ms));
		}
	}

}
