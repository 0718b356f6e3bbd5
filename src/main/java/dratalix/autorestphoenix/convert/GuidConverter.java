/*
 * Converts one typed value from a data row into a BinaryValue holding a 16-byte GUID. convert
 * accepts binary bytes, GUID values and UUID strings, which may be wrapped as guid'...'. Every
 * numeric, temporal, interval and composite source type is logged as an illegal conversion. Short
 * binary input is rejected, long input is cut to its first 16 bytes, and the result is traced in
 * formatted form at the finest log level.
 */
package dratalix.autorestphoenix.convert;

import java.util.UUID;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.type.BinaryValue;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.GuidFormatter;
import dratalix.autorestphoenix.api.type.TemporalFactory;

public class GuidConverter extends AbstractConverter<BinaryValue> {

    /**
     * Single shared instance reached through getInstance; the private constructor prevents others.
     */
    private static final GuidConverter INSTANCE = new GuidConverter();

    private GuidConverter() {}

    public static GuidConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public BinaryValue convert(AbstractSession conn, MetadataField field, DataRow val, long precision, int scale) {
        DataType type = val.getType();
        TypedValue tv = (TypedValue) val;
        BinaryValue bv = null;

        switch (type) {
        case Binary:
        case Blob:
        case LongVarBinary:
        case VarBinary:
            bv = (BinaryValue) tv.getValue();
            // A GUID is exactly 16 bytes; shorter input is rejected as out of range and yields
            // null.
            if (bv.getLength() == 16L) {
               // nothing to do
            } else if (bv.getLength() < 16L) {
                bv = null;
                logOutOfRange(field, type, DataType.GUID, tv.getValue());
            } else {
                // Longer input keeps only its first 16 bytes: a 20-byte value is cut to bytes 0 to
                // 15, wrapped in a new value, logged as truncation, and still returned.
                byte[] uuidBytes = new byte[16];
                System.arraycopy(bv.getBytes(), 0, uuidBytes, 0, 16);
                bv = TemporalFactory.fromBytes(uuidBytes);
                logTruncation(field, type, DataType.GUID, tv.getValue(), false);
            }
            break;
        case Char:
        case Clob:
        case LongVarChar:
        case VarChar:
        case NVarChar:
        case VarCharIgnoreCase:
            String s = extractMatchedValue(field, tv);
            if (s != null) {
                // A literal wrapped as guid'...' has its 5-character prefix and closing quote
                // removed before UUID.fromString parses the hyphenated form. Any parse failure is
                // logged as illegal and leaves null.
                if (s.startsWith("guid'") && s.charAt(s.length() - 1) == '\'') {
                    s = s.substring(5, s.length() - 1);
                }
                try {
                    bv = TemporalFactory.fromUuid(UUID.fromString(s));
                } catch (Exception ex) {
                    logIllegalConversion(field, type, DataType.GUID, tv.getValue());
                }
            }
            break;
        case GUID:
            bv = (BinaryValue) tv.getValue();
            // A GUID-typed value of the wrong length is logged but still returned unchanged.
            if (bv.getLength() != 16L) {
                logOutOfRange(field, type, DataType.GUID, tv.getValue());
            }
            break;
        case BigInt:
        case Bit:
        case Boolean:
        case Decimal:
        case Double:
        case Float:
        case Integer:
        case Numeric:
        case Real:
        case SmallInt:
        case TinyInt:
        case Date:
        case Position:
        case Time:
        case TimeWithTimeZone:
        case Timestamp:
        case TimestampWithTimeZone:
        case IntervalDay:
        case IntervalDayToHour:
        case IntervalDayToMinute:
        case IntervalDayToSecond:
        case IntervalHour:
        case IntervalHourToMinute:
        case IntervalHourToSecond:
        case IntervalMinute:
        case IntervalMinuteToSecond:
        case IntervalMonth:
        case IntervalSecond:
        case IntervalYear:
        case IntervalYearToMonth:
        case Row:
        case List:
        case Map:
        case Set:
        case Tuple:
        case UDT:
            logIllegalConversion(field, type, DataType.GUID, tv.getValue());
            break;
        default:
            break;
        }

        AsyncLogBuilder logBuilder = ((AbstractDriverConnection)conn).logBuilder;
        if (logBuilder.isFinest()) {
          // At the finest level the bytes are rendered through GuidFormatter for the trace text.
          traceConversion(logBuilder, type, tv, val, bv == null ? null : GuidFormatter.format(bv.getBytes()), "PxGUID");
        }

        return bv;
    }
}
