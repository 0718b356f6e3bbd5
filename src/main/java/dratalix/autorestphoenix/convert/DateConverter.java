/*
 * Converts an input value to a date value, returning null and logging when it cannot. Integers are
 * read as seconds, BigInt as milliseconds and other numbers as fractional seconds, each cut down
 * to a multiple of one day before the date is built. Date and timestamp values pass through
 * unchanged. Strings are parsed using the field's column definition. Time, binary, interval,
 * collection and small integer inputs are logged as illegal.
 */
package dratalix.autorestphoenix.convert;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.DateTimeValue;
import dratalix.autorestphoenix.api.type.TemporalFactory;
import dratalix.autorestphoenix.api.zephyr.type.DateLiteralParser;

public class DateConverter extends AbstractConverter<DateTimeValue> {

	/**
	 * Private constructor: the stateless INSTANCE is shared by all callers.
	 */
	private DateConverter() {
	}

	private static final DateConverter INSTANCE = new DateConverter();

	public static DateConverter getInstance() {
		return INSTANCE;
	}

	@Override
	public DateTimeValue convert(AbstractSession session, MetadataField field, DataRow in, @SuppressWarnings("unused") long width, @SuppressWarnings("unused") int scale) {
		DataType fromType = in.getType();
		@SuppressWarnings("unchecked")
		TypedValue<Object> value = (TypedValue<Object>) in;
		DateTimeValue out = null;
		switch(fromType) {
		case Integer: {
			// Integer input is seconds: 90000 becomes 90000000 ms; the remainder of 3600000 is
			// removed, leaving 86400000, one whole day.
			long millis = ((Integer)value.getValue()).intValue() * 1000L;
			// Java's % keeps the sign, so negative values move toward zero: -3600 s becomes
			// -3600000 ms, minus a remainder of -3600000, giving 0.
			millis -= millis % 86400000L;
			out = TemporalFactory.fromMillis(millis, 0, getScale(session));
			break;
		}
		case BigInt: {
			// BigInt is read as milliseconds, unlike Integer, and is not multiplied.
			long millis = ((Long)value.getValue()).longValue();
			millis -= millis % 86400000L;
			out = TemporalFactory.fromMillis(millis, 0, getScale(session));
			break;
		}
		case Real:
		case Float:
		case Double:
		case Decimal:
		case Numeric:
			try {				
				// Parsing the toString form lets Double and BigDecimal inputs share one path; the
				// millis value is cut to whole milliseconds by the long cast.
				double doubleValue = Double.parseDouble(value.getValue().toString());
				long millis = (long)(doubleValue * 1000);
				millis -= millis % 86400000L;
				out = TemporalFactory.fromMillis(millis, 0, getScale(session));
			} catch(Exception e) {
				out = null;
				// The exception's simple class name becomes the leading word of the logged
				// message.
				String code = e.getClass().getSimpleName();
				logConversionError(field, fromType, DataType.Date, value.getValue(), code);
			}
			break;
		case Date:
			out = (DateTimeValue)value.getValue();
			break;
		case Time:
		case TimeWithTimeZone:
			out = null;
			logIllegalConversion(field, fromType, DataType.Date, value.getValue());
			break;
		case Timestamp:
		case TimestampWithTimeZone:
			// Timestamps are returned as they are, with their time of day kept.
			out = (DateTimeValue)value.getValue();
			break;
		case Char:
		case LongVarChar:
		case NVarChar:
		case VarChar:
		case VarCharIgnoreCase:
		case Clob:
			String string = extractMatchedValue(field, value);
			if (string != null) {
				try {
					// field must be non-null here, because its record is cast to ColumnDefinition
					// for the parser.
					out = DateLiteralParser.parse(string, (ColumnDefinition)field.getRecord());
				} catch(Exception e) {
					out = null;
					logConversionError(field, fromType, DataType.Date, string, e.getClass().getSimpleName());
				}
			}
			break;
		case Bit:
		case Boolean:
		case Binary:
		case Blob:
		case LongVarBinary:
		case VarBinary:
		case GUID:
		case Row:
		case UDT:
		case Tuple:
		case Set:
		case List:
		case Map:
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
		case Position:
		// SmallInt and TinyInt are illegal here even though Integer is converted above.
		case SmallInt:
		case TinyInt:
			logIllegalConversion(field, fromType, DataType.Date, value.getValue());
			out = null;
			break;
		}
		AsyncLogBuilder log = ((AbstractDriverConnection)session).logBuilder;
		if (log.isFinest()) {
			traceConversion(log, fromType, value, in, out == null ? null : out.toString(), "PxDate");
		}
		return out;
	}
	
}
