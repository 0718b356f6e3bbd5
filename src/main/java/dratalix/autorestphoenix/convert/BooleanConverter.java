/*
 * Converts an input value to a Boolean, returning null and logging the reason when no mapping
 * applies. Binary values must be one byte, 0 or 1. Strings accept T/TRUE/1 and F/FALSE/0 after
 * trimming, in any letter case. Numbers must equal exactly 1 or 0. Temporal, interval, GUID and
 * collection types are logged as illegal. A source type not listed in the switch leaves the result
 * null without a log entry.
 */
package dratalix.autorestphoenix.convert;

import java.math.BigDecimal;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.type.BinaryValue;
import dratalix.autorestphoenix.api.type.DataType;

public class BooleanConverter extends AbstractConverter<Boolean> {
	
	/**
	 * Private constructor: callers share the stateless INSTANCE returned by getInstance.
	 */
	private BooleanConverter() {
	}

	private static final BooleanConverter INSTANCE = new BooleanConverter();

	public static BooleanConverter getInstance() {
		return INSTANCE;
	}

	@Override
	public Boolean convert(AbstractSession session, MetadataField field, DataRow in, @SuppressWarnings("unused") long width, @SuppressWarnings("unused") int scale) {
		DataType fromType = in.getType();
		@SuppressWarnings("unchecked")
		TypedValue<Object> value = (TypedValue<Object>) in;
		Boolean out = null;
		switch(fromType) {
		case Boolean:
			out = (Boolean)value.getValue();
			break;
		case Bit:
		case Binary:
		case Blob:
		case LongVarBinary:
		case VarBinary:
			BinaryValue binary = (BinaryValue)value.getValue();
			byte[] data = binary.getBytes();
			// More than one byte is reported as truncation with a null result, not as out of
			// range.
			if (data.length > 1) {
				logTruncation(field, fromType, DataType.Boolean, value.getValue(), false);
				out = null;
			} else if (data[0] == 1) {
				out = Boolean.TRUE;
			} else if (data[0] == 0) {
				out = Boolean.FALSE;
			} else {
				logOutOfRange(field, fromType, DataType.Boolean, value.getValue());
				out = null;
			}
			break;
		case Char:
		case LongVarChar:
		case NVarChar:
		case VarChar:
		case VarCharIgnoreCase:
		case Clob:
			String string = extractMatchedValue(field, value);
			if (string != null) {
				// Trimming and upper-casing make " true " and "t" match; an unmatched string
				// returns null without any log entry.
				string = string.trim().toUpperCase();
				if (string.equals("TRUE") || string.equals("T") || string.equals("1"))
					return Boolean.TRUE;
				if (string.equals("FALSE") || string.equals("F") || string.equals("0"))
					return Boolean.FALSE;
			}
			out = null;
			break;
		case GUID:
		case Row:
		case UDT:
		case Tuple:
		case Set:
		case List:
		case Map:
		case Date:
		case Time:
		case TimeWithTimeZone:
		case Timestamp:
		case TimestampWithTimeZone:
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
			logIllegalConversion(field, fromType, DataType.Boolean, value.getValue());
			out = null;
			break;
		case Integer:
		case SmallInt:
		case TinyInt:
			// All three small integer types are read as Integer; a value such as 2 is out of
			// range.
			int intValue = ((Integer)value.getValue()).intValue();
			if (intValue == 1)
				out = Boolean.TRUE;
			else if (intValue == 0)
				out = Boolean.FALSE;
			else {
				logOutOfRange(field, fromType, DataType.Boolean, value.getValue());
				out = null;
			}
			break;
		case BigInt:
			long longValue = ((Long)value.getValue()).longValue();
			if (longValue == 1)
				out = Boolean.TRUE;
			else if (longValue == 0)
				out = Boolean.FALSE;
			else {
				logOutOfRange(field, fromType, DataType.Boolean, value.getValue());
				out = null;
			}
			break;
		case Real:
		case Float:
		case Double:
			// Real and Float are cast to Double, so those types must carry Double values.
			double doubleValue = ((Double)value.getValue()).doubleValue();
			if (doubleValue == 1)
				out = Boolean.TRUE;
			else if (doubleValue == 0)
				out = Boolean.FALSE;
			else {
				logOutOfRange(field, fromType, DataType.Boolean, value.getValue());
				out = null;
			}
			break;
		case Decimal:
		case Numeric:
			BigDecimal decimalValue = (BigDecimal)value.getValue();
			// BigDecimal.equals also compares scale, so only 1 and 0 at scale zero match; 1.0 goes
			// to the out-of-range branch.
			if (decimalValue.equals(BigDecimal.ONE))
				out = Boolean.TRUE;
			else if (decimalValue.equals(BigDecimal.ZERO))
				out = Boolean.FALSE;
			else {
				logOutOfRange(field, fromType, DataType.Boolean, value.getValue());
				out = null;
			}
			break;
		}
		AsyncLogBuilder log = ((AbstractDriverConnection)session).logBuilder;
		if (log.isFinest()) {
			traceConversion(log, fromType, value, in, out == null ? null : out.toString(), "PxBoolean");
		}
		return out;
	}

}
