/*
 * Converts a typed value to a TimeValue and then enforces the requested fractional-second scale.
 * convert chooses the conversion from the source DataType. Whole numbers are read as milliseconds
 * (BigInt) or seconds (Integer), and other numeric types as fractional seconds. Timestamps are
 * reduced to their time of day, and time values pass through. Strings are parsed by TimeParser
 * after an optional time'...' wrapper is removed. Failures and unsupported types are logged and
 * give null. A non-null result whose nanoseconds need more digits than requestedScale is rounded,
 * floored or rejected according to the decimalRoundingMethod property, and the session's
 * logBuilder traces the outcome.
 */
package dratalix.autorestphoenix.convert;

import java.math.RoundingMode;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.DateTimeValue;
import dratalix.autorestphoenix.api.type.TimeValue;
import dratalix.autorestphoenix.api.type.TemporalFactory;
import dratalix.autorestphoenix.api.zephyr.type.TimeParser;

public class TimeConverter extends AbstractConverter<TimeValue> {

	private static final TimeConverter	INSTANCE	= new TimeConverter();

	private TimeConverter() {
	}

	public static TimeConverter getInstance() {
		return INSTANCE;
	}

	@Override
	public TimeValue convert(AbstractSession session, MetadataField field, DataRow raw, long maxLength, int requestedScale) {
		
		DataType type = raw.getType();
		TypedValue value = (TypedValue) raw;
		TimeValue timeVal = null;

		switch (type) {
			case BigInt:
				// BigInt is read as milliseconds: 90061500 gives 90061 seconds and 500000000
				// nanos. The seconds are narrowed to int.
				long val = (Long) value.getValue();
				timeVal = TemporalFactory.create((int) (val / 1000), ((int) (val % 1000)) * 1000000, getScale(session));
				break;
			case Integer:
				// Integer is read as whole seconds with no fraction.
				timeVal = TemporalFactory.create((Integer) value.getValue(), 0, getScale(session));
				break;
			case Real:
			case Float:
			case Double:
			case Decimal:
			case Numeric:
				try {
					// The value is parsed from its text form, so any numeric class works. 12.25
					// gives 12 seconds and 250000000 nanos, taken from dbl times one billion
					// modulo one billion. A parse failure is logged and leaves null.
					Double dbl = Double.parseDouble(value.getValue().toString());
					timeVal = TemporalFactory.create((int) (long) (double) dbl, (int) ((long)(dbl * 1000000000L) % 1000000000), getScale(session));
				} catch (Exception e) {
					timeVal = null;
					String message = e.getClass().getSimpleName();
					logConversionError(field, type, DataType.Time, value.getValue(), message);
				}
				break;
			case Timestamp:
			case TimestampWithTimeZone:
			case Date:
				// The time of day of the timestamp, in its own offset.
				DateTimeValue dateTime = (DateTimeValue) value.getValue();
				// floorMod keeps the time of day in 0..86399 even before the epoch. For example,
				// seconds 90000 with offset 3600 give 93600, which yields 7200 (02:00). Seconds
				// -3600 with offset 0 give 82800 (23:00).
				timeVal = new TimeValue((int) Math.floorMod(dateTime.getSeconds() + dateTime.getOffsetSeconds(), 86400L), dateTime.getNanos(), dateTime.getOffsetSeconds(), dateTime.getScale());
				break;
			case Time:
			case TimeWithTimeZone:
				// Time values pass through unchanged, including any offset they carry.
				timeVal = (TimeValue) value.getValue();
				break;
			case Char:
			case Clob:
			case VarChar:
			case NVarChar:
			case LongVarChar:
			case VarCharIgnoreCase:
				String strVal = extractMatchedValue(field, value);
				if (strVal != null) {
					// Strips a time'...' literal, so time'12:30:00' becomes 12:30:00. The
					// startsWith check guarantees at least five characters, so the charAt index is
					// valid.
					if (strVal.startsWith("time'") && strVal.charAt(strVal.length() - 1) == '\'') {
						strVal = strVal.substring(5, strVal.length() - 1);
					}

					try {
						// TimeParser receives the field's record cast to ColumnDefinition; any
						// exception is logged by its class name and the result stays null.
						timeVal = TimeParser.parse(strVal, (ColumnDefinition) field.getRecord());
					} catch (Exception e) {
						timeVal = null;
						String message = e.getClass().getSimpleName();
						logConversionError(field, type, DataType.Time, value.getValue(), message);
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
				// These types have no time interpretation; only a log entry is written and null is
				// returned.
				logIllegalConversion(field, type, DataType.Time, value.getValue());
				break;
		}

		if (timeVal != null) {
			// Cannot allow scale to exceed allowed limit
			int nanos = timeVal.getNanos();
			// Rounding is considered only when requestedScale is non-negative and
			// classifyTrailingZeros reports more than requestedScale for the nanos.
			int trailingZeros = classifyTrailingZeros(nanos);
			if (requestedScale >= 0 && trailingZeros > requestedScale) {
				// Methods other than 1, 2 or 3 keep the value as it is.
				int method = session.getProperties().getInteger("decimalRoundingMethod");
				int seconds = timeVal.getSeconds();
				int scale = timeVal.getScale();
				switch (method) {
					case 1: // Round on precision
						int newNanos = roundNanos(requestedScale, seconds, nanos, RoundingMode.HALF_EVEN);
						// Half-even rounding can carry into the next second: if roundNanos yields
						// 1000000000, nanos become 0 and seconds grow by 1.
						if (newNanos >= 1000000000) {
							newNanos -= 1000000000;
							seconds += 1;
						}
						timeVal = TemporalFactory.create(seconds, newNanos, scale);
						logTruncation(field, type, field.getDataType(), value.getValue(), false);
						break;
					case 2: // Floor
						// Flooring never rounds up, so no carry into seconds is needed here.
						newNanos = roundNanos(requestedScale, seconds, nanos, RoundingMode.FLOOR);
						timeVal = TemporalFactory.create(seconds, newNanos, scale);
						logTruncation(field, type, field.getDataType(), value.getValue(), false);
						break;
					case 3: // Error
						// The error reports the type name Time and the scale that could not be
						// met.
						throw PhoenixErrors.createError(9968, new Object[] { "Time", requestedScale });
				}
			}
		}

		// The trace uses the TimeValue's toString, or null when no value was produced.
		AsyncLogBuilder log = ((AbstractDriverConnection) session).logBuilder;
		if (log.isFinest()) {
			traceConversion(log, type, value, raw, timeVal == null ? null : timeVal.toString(), "PxTime");
		}
		return timeVal;
	}

}
