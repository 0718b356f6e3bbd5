/*
 * Converts an input value to a binary value, returning null when it cannot be converted.
 * Binary-like inputs pass through unchanged and booleans map to fixed constants. Strings are
 * decoded as hex when written X'..' and as Base64 otherwise, with an optional binary'..' wrapper
 * removed first. Numeric, temporal and collection inputs are logged as illegal. A result longer
 * than a non-zero width is then handled according to the binaryTruncationMethod session property.
 * Each result is traced at FINEST as hex.
 */
package dratalix.autorestphoenix.convert;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.type.BinaryCodec;
import dratalix.autorestphoenix.api.type.Base64Encoder;
import dratalix.autorestphoenix.api.type.BinaryValue;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.TemporalFactory;
import dratalix.autorestphoenix.sql.types.BinaryConstants;

public class BinaryConverter extends AbstractConverter<BinaryValue> {

	/**
	 * Private constructor: the shared stateless INSTANCE is the only instance.
	 */
	private BinaryConverter() {
	}

	private static final BinaryConverter INSTANCE = new BinaryConverter();

	public static BinaryConverter getInstance() {
		return INSTANCE;
	}

	@Override
	public BinaryValue convert(AbstractSession session, MetadataField field, DataRow in, long width, @SuppressWarnings("unused") int scale) {
		DataType fromType = in.getType();
		@SuppressWarnings("unchecked")
		TypedValue<Object> value = (TypedValue<Object>) in;
		BinaryValue out = null;
		switch(fromType) {
		case Bit:
		case Binary:
		case Blob:
		case LongVarBinary:
		case VarBinary:
		case GUID:
			out = (BinaryValue)value.getValue();
			break;
		case Boolean:
			out = ((Boolean)value.getValue()).booleanValue() ? BinaryConstants.TRUE : BinaryConstants.FALSE;
			break;
		case Char:
		case Clob:
		case LongVarChar:
		case NVarChar:
		case VarChar:
		case VarCharIgnoreCase:
			boolean isAscii = true;
			CharSequence stringInput = extractMatchedValue(field, value);
			// A null here means the column pattern did not match; the result stays null and no
			// error is logged.
			if (stringInput == null)
				break;
			if (matchesTypedLiteral(stringInput, "X"))
			{
				// Drops the X and both quotes, so "X'0A'" leaves "0A" for hex decoding.
				stringInput = stringInput.subSequence(2, stringInput.length() -1);
				isAscii = false;
			} else if (matchesTypedLiteral(stringInput, "binary")) {
				// Seven characters cover "binary" and its opening quote; the body stays Base64.
				stringInput = stringInput.subSequence(7, stringInput.length() -1);
			}
			try {
				out = TemporalFactory.ofBinary(isAscii ? Base64Encoder.decode(stringInput) : BinaryCodec.decodeHex(stringInput));
			} catch(Exception e) {
				out = null;
				logIllegalConversion(field, fromType, DataType.VarBinary, value.getValue());
			}
			break;
		case SmallInt:
		case TinyInt:
		case Integer:
		case BigInt:
		case Real:
		case Float:
		case Double:
		case Decimal:
		case Numeric:
		case Position:
		case Time:
		case TimeWithTimeZone:
		case Timestamp:
		case TimestampWithTimeZone:
		case Date:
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
		case Map:
		case List:
		case Set:
		case Tuple:
		case UDT:
		case Row:
			logIllegalConversion(field, fromType, DataType.VarBinary, value.getValue());
			break;
		default:
			break;
		}
		// A width of 0 means no limit. With method 2 the call fails with error 9958, carrying the
		// actual length and the width. With method 1 the value becomes null. Any other setting
		// leaves the oversized value unchanged.
		if (out != null && width != 0 && out.getLength() > width) {
			switch(session.getProperties().getInteger("binaryTruncationMethod")) {
			case 2:
				logTruncation(field, fromType, DataType.VarBinary, value.getValue(), false);
				throw PhoenixErrors.createError(9958, new Object[]{Long.valueOf(out.getLength()), Long.valueOf(width)});
			case 1:
				logTruncation(field, fromType, DataType.VarBinary, value.getValue(), true);
				out = null;
				break;
			}
		}
		// session must be an AbstractDriverConnection; its log builder is reused for the trace.
		AsyncLogBuilder log = ((AbstractDriverConnection)session).logBuilder;
		if (log.isFinest()) {
			traceConversion(log, fromType, value, in, out == null ? null : BinaryCodec.encodeHex(out), "PxBinary");
		}
		return out;
	}
	
}
