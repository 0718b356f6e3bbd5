/*
 * Converts one typed value from a data row into an Integer, returning null when the source is out
 * of the int range, has a fractional part, or cannot be parsed. convert switches on the value's
 * DataType and, for longs, decimals and doubles, checks the range before checking for a fraction.
 * Tiny integers may instead be read from a hex string, depending on a bit taken from the session.
 * Rejections are logged through the inherited helpers, and the result is traced at the finest log
 * level.
 */
package dratalix.autorestphoenix.convert;

import java.math.BigDecimal;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.TemporalFactory;
import dratalix.autorestphoenix.sql.types.SqlLimits;

public class IntegerConverter extends AbstractConverter<Integer> {

    /**
     * Single shared instance reached through getInstance; convert uses only locals.
     */
    private static final IntegerConverter INSTANCE = new IntegerConverter();

    private IntegerConverter() {}

    public static IntegerConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public Integer convert(AbstractSession conn, MetadataField field, DataRow val, long precision, int scale) {
        DataType type = val.getType();
        TypedValue tv = (TypedValue) val;
        Integer i = null;

        switch (type) {
        case Bit:
        case Boolean:
            // True maps to 1 and false to the shared ZERO_INTEGER constant.
            i = (Boolean) tv.getValue() ? 1 : TemporalFactory.ZERO_INTEGER;
            break;
        case Char:
        case Clob:
        case LongVarChar:
        case VarChar:
        case NVarChar:
        case VarCharIgnoreCase:
            String s = extractMatchedValue(field, tv);
            if (s != null) {
                try {
                    // No suffix is stripped here, so "42L" or "1.0" fail parseInt. The failure is
                    // logged with the extracted string rather than the raw value.
                    i = TemporalFactory.toInteger(Integer.parseInt(s));
                } catch (Exception ex) {
                    i = null;
                    logConversionError(field, type, DataType.Integer, s, ex.getClass().getSimpleName());
                }
            }
            break;
        case BigInt:
            long l = (Long) tv.getValue();
            // A long outside the int range, such as 2147483648, is logged as out of range and
            // yields null.
            if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE) {
                logOutOfRange(field, type, DataType.Integer, tv.getValue());
            } else {
                i = TemporalFactory.longToInteger(l);
            }
            break;
        case Decimal:
        case Numeric:
            BigDecimal bd = (BigDecimal) tv.getValue();
            // The range test runs before the whole-number test, so 3000000000.5 is reported as out
            // of range rather than truncated. Within range, 12.5 is logged as truncation and 12.0
            // converts to 12.
            if (bd.compareTo(SqlLimits.INT_MAX_DECIMAL) > 0 || bd.compareTo(SqlLimits.INT_MIN_DECIMAL) < 0) {
                logOutOfRange(field, type, DataType.Integer, tv.getValue());
            } else if (!isWholeNumber(bd)) {
                logTruncation(field, type, DataType.Integer, tv.getValue(), false);
            } else {
                i = TemporalFactory.toInteger(bd.intValue());
            }
            break;
        case Double:
        case Float:
        case Real:
            double d = (Double) tv.getValue();
            // Values beyond the int range are rejected before the cast, which would otherwise
            // clamp them to the int limits.
            if (d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) {
                logOutOfRange(field, type, DataType.Integer, tv.getValue());
            } else {
                int dd = (int) d;
                // Comparing the cast back against the double catches fractions: 3.7 casts to 3,
                // differs, and is logged as truncation. NaN passes the range test, casts to 0, and
                // is also logged as truncation.
                if (dd != d) {
                    logTruncation(field, type, DataType.Integer, tv.getValue(), false);
                } else {
                    i = TemporalFactory.toInteger(dd);
                }
            }
            break;
        case Position:
        case Integer:
        case SmallInt:
            i = TemporalFactory.toInteger((Integer) tv.getValue());
            break;
        case Binary:
        case Blob:
        case LongVarBinary:
        case VarBinary:
        case Date:
        case GUID:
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
            logIllegalConversion(field, type, DataType.Integer, tv.getValue());
            break;

        case TinyInt:
            // with option flag 2 set, a tiny integer may arrive as a hex string
            if ((conn.getRowCount() & 2) != 0 && tv.getValue() instanceof String) {
                i = Integer.parseInt((String) tv.getValue(), 16);
            } else {
                i = TemporalFactory.toInteger((Integer) tv.getValue());
            }
            break;

        default:
            break;
        }

        AsyncLogBuilder logBuilder = ((AbstractDriverConnection)conn).logBuilder;
        // The trace is built only at the finest level.
        if (logBuilder.isFinest()) {
            traceConversion(logBuilder, type, tv, val, i == null ? null : i.toString(), "PxInteger");
        }

        return i;
    }
}
