/*
 * Converts a typed value to a DateTimeValue measured in epoch seconds plus nanoseconds, then
 * enforces the requested fractional-second scale. convert switches on the source DataType. Numbers
 * are read as seconds through parseTimestamp, BigInt as milliseconds and Integer as whole seconds,
 * and timestamps and dates pass through. Strings are unwrapped from datetime'...' or
 * dateTimeOffset'...' literals; otherwise a string is treated as seconds when it looks numeric,
 * and anything left goes to DateLiteralParser. Unsupported types and failures are logged and give
 * null. A non-null result is rounded, floored or rejected under decimalRoundingMethod, and then
 * traced on the session's logBuilder.
 */
package dratalix.autorestphoenix.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.DateTimeValue;
import dratalix.autorestphoenix.api.type.TemporalFactory;
import dratalix.autorestphoenix.api.zephyr.type.DateLiteralParser;

public class TimestampConverter extends AbstractConverter<DateTimeValue> {

	private static final TimestampConverter	INSTANCE	= new TimestampConverter();

	/**
	 * Matches an optional sign, digits with an optional decimal point and an optional exponent, so
	 * "12", "-1.5", ".5" and "1e3" match, while an empty string does not.
	 */
	private static final Pattern NUMERIC_PATTERN         = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+([eE][+-]?[0-9]+)?");  // also matches integers
	/**
	 * Scales a fractional second to nanoseconds.
	 */
	private static final BigDecimal BILLION              = new BigDecimal(1000000000);
	/**
	 * Entry i is the divisor that keeps i+1 fractional digits: index 2 (1000000) cuts 123456789 to
	 * 123000000.
	 */
	private static final int[] NANO_DIVISORS             = { 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10 };

	private TimestampConverter() {
	}

	public static TimestampConverter getInstance() {
		return INSTANCE;
	}

	@Override
	public DateTimeValue convert(AbstractSession session, MetadataField field, DataRow raw, long maxLength, int requestedScale) {
		DataType type = raw.getType();
		TypedValue value = (TypedValue) raw;
		DateTimeValue timeVal = null;
		String message = null;

		ColumnDefinition colDef = null;
		if (field.getRecord() instanceof ColumnDefinition) {
			colDef = (ColumnDefinition) field.getRecord();
		}

		switch (type) {
			case Double:
			case Float:
			case Real:
			case Decimal:
			case Numeric:
				// The number's text form is read as seconds, with its fraction truncated to
				// requestedScale.
				timeVal = parseTimestamp(field, type, value.getValue().toString(),requestedScale);
				break;
			case BigInt:
				long val = (Long) value.getValue();
				
				// BigInt is read as milliseconds: 1500 gives 1 second and 500000000 nanos. Unlike
				// the time conversion, the seconds stay a long.
				timeVal = TemporalFactory.create(val / 1000L, ((int) (val % 1000)) * 1000000, getScale(session));
				break;
			case Integer:
				// Integer is read as whole seconds since the epoch.
				timeVal = TemporalFactory.create((long) ((Integer) value.getValue()).intValue(), 0, getScale(session));
				break;
			case Timestamp:
			case TimestampWithTimeZone:
			case Date:
				// Dates and timestamps are returned as the same DateTimeValue object.
				timeVal = (DateTimeValue) value.getValue();
				break;
			case Char:
			case Clob:
			case VarChar:
			case NVarChar:
			case LongVarChar:
			case VarCharIgnoreCase:
				String strVal = extractMatchedValue(field, value);
				if (strVal != null) {
					boolean parsed = false;
					// Strip datetime'...' and dateTimeOffset'...' literal wrappers
					if (strVal.length() > 0 && strVal.charAt(strVal.length() - 1) == '\'') {
						if (strVal.startsWith("datetime'")) {
							// The substring lengths 9 and 15 match the prefixes datetime' and
							// dateTimeOffset', so datetime'2024-01-02T00:00:00' yields the bare
							// text.
							strVal = strVal.substring(9, strVal.length() - 1);
						} else if (strVal.startsWith("dateTimeOffset'")) {
							strVal = strVal.substring(15, strVal.length() - 1);
						}
					} else if (NUMERIC_PATTERN.matcher(strVal).matches()) {
						// Numeric values are treated as a number of seconds
						timeVal = parseTimestamp(field, type, strVal, requestedScale);
						parsed = true;
					}
					// Unwrapped literals and text that does not look numeric, including the empty
					// string, are left to DateLiteralParser.
					if (!parsed) {
						try {
							timeVal = DateLiteralParser.parse(strVal, (ColumnDefinition) field.getRecord());
						} catch (Exception e) {
							timeVal = null;
							message = e.getClass().getSimpleName();
							logConversionError(field, type, DataType.Timestamp, value.getValue(), message);
						}
					}
				}
				break;
			case Row:
			case UDT:
			case Tuple:
			case Set:
			case List:
			case Map:
			case Bit:
			case Boolean:
			case TinyInt:
			case SmallInt:
			case Position:
			case Time:
			case TimeWithTimeZone:
			case VarBinary:
			case Binary:
			case Blob:
			case LongVarBinary:
			case GUID:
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
				// Time values and these other types are not converted; only the log entry is
				// written and null is returned.
				logIllegalConversion(field, type, DataType.Timestamp, value.getValue());
				break;
		}
		
		if (timeVal != null) {
			// Cannot allow scale to exceed allowed limit
			int nanos = timeVal.getNanos();
			int trailingZeros = classifyTrailingZeros(nanos);
			// Rounding applies only when requestedScale is non-negative and classifyTrailingZeros
			// reports more than requestedScale for the nanos; methods other than 1, 2 or 3 leave
			// the value unchanged.
			if (requestedScale >= 0 && trailingZeros > requestedScale) {
				int method = session.getProperties().getInteger("decimalRoundingMethod");
				long seconds = timeVal.getSeconds();
				int scale = timeVal.getScale();
				switch (method) {
					case 1: // Round on precision
						int newNanos = roundNanos(requestedScale, seconds, nanos, RoundingMode.HALF_EVEN);
						// If half-even rounding reaches a full second, it is carried into seconds,
						// with nanos reset to 0.
						if (newNanos >= 1000000000) {
							newNanos -= 1000000000;
							seconds += 1;
						}
						timeVal = TemporalFactory.create(seconds, newNanos, scale);
						logTruncation(field, type, field.getDataType(), value.getValue(), false);
						break;
					case 2: // Floor
						newNanos = roundNanos(requestedScale, seconds, nanos, RoundingMode.FLOOR);
						timeVal = TemporalFactory.create(seconds, newNanos, scale);
						logTruncation(field, type, field.getDataType(), value.getValue(), false);
						break;
					case 3: // Error
						// Unlike the time conversion, the error reports the field's own data type
						// name.
						throw PhoenixErrors.createError(9968, new Object[] { field.getDataType().toString(), requestedScale });
				}
			}
		}

		AsyncLogBuilder log = ((AbstractDriverConnection) session).logBuilder;
		if (log.isFinest()) {
			traceConversion(log, type, value, raw, timeVal == null ? null : timeVal.toString(), "PxTimestamp");
		}
		return timeVal;
	}

	/**
	 * scale here is the requested scale. Values 1 to 8 truncate (never round) the nanos to that
	 * many digits, 0 drops them, and any other value, including 9 or a negative scale, keeps them
	 * as parsed.
	 */
	private static DateTimeValue parseTimestamp(MetadataField field, DataType type, String strVal, int scale) {
		try {
			BigDecimal decimal = new BigDecimal(strVal);
			// longValue truncates toward zero, so the fraction left after subtracting it has the
			// same sign as the input.
			long seconds = decimal.longValue();
			// Negative fractions are moved into range by borrowing a second: "-1.25" first gives
			// seconds -1 and nanos -250000000, which become -2 and 750000000.
			int nanos = decimal.subtract(BigDecimal.valueOf(seconds)).multiply(BILLION).intValue();
			// Keep nanos non-negative
			 if (nanos < 0) { nanos += 1000000000; seconds--; }
	        // Normalize to the specified number of decimal places
	        switch (scale) {
		        case 0:
		            nanos = 0;
		            break;
		        case 1:
		        case 2:
		        case 3:
		        case 4:
		        case 5:
		        case 6:
		        case 7:
		        case 8:
		            // For scale 3, 123456789 / 1000000 * 1000000 gives 123000000.
		            nanos = (nanos / NANO_DIVISORS[scale - 1]) * NANO_DIVISORS[scale - 1];
		            break;
	        }
			// The created value always has offset scale argument 0, whatever scale was used to
			// truncate the nanos.
			return TemporalFactory.create(seconds, nanos, 0);
		} catch (Exception e) {
			// Parse failures such as NumberFormatException are logged with the offending text, and
			// null is returned.
			String message = e.getClass().getSimpleName();
			logConversionError(field, type, DataType.Timestamp, strVal, message);
		}
		return null;
	}

}
