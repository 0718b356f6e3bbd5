/*
 * Converts one typed value from a data row into a Long for a BigInt target. It returns null when
 * the source is out of the long range, has a fractional part, cannot be parsed, or has a type with
 * no numeric reading. convert switches on the value's DataType: narrower integers and Position
 * values widen, and strings are parsed after dropping an uppercase L suffix. Decimals and doubles
 * are range-checked before their fraction is checked. Rejections are logged through the inherited
 * helpers rather than thrown, and the result is traced at the finest log level.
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

public class LongConverter extends AbstractConverter<Long> {

    /**
     * Single shared instance reached through getInstance; convert keeps no state between calls.
     */
    private static final LongConverter INSTANCE = new LongConverter();

    private LongConverter() {}

    public static LongConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public Long convert(AbstractSession conn, MetadataField field, DataRow val, long precision, int scale) {
        DataType type = val.getType();
        TypedValue tv = (TypedValue) val;
        Long l = null;

        switch (type) {
        case Bit:
        case Boolean:
            // True maps to 1L and false to the shared ZERO_LONG constant.
            l = (Boolean) tv.getValue() ? 1L : TemporalFactory.ZERO_LONG;
            break;
        case Char:
        case Clob:
        case LongVarChar:
        case VarChar:
        case NVarChar:
        case VarCharIgnoreCase:
            String s = extractMatchedValue(field, tv);
            if (s != null) {
                final int length = s.length();
                // Only an uppercase L suffix is removed, so "42L" parses as 42, while "42l" fails
                // and is logged by exception class name. The length test guards an empty string.
                if (length > 0 && (s.charAt(length - 1) == 'L')) {
                    s = s.substring(0, length - 1);
                }
                try {
                    l = TemporalFactory.toLong(Long.parseLong(s));
                } catch (Exception ex) {
                    l = null;
                    logConversionError(field, type, DataType.BigInt, tv.getValue(), ex.getClass().getSimpleName());
                }
            }
            break;
        case BigInt:
            l = (Long) tv.getValue();
            break;
        case Integer:
        case SmallInt:
        case TinyInt:
            // Narrower integer types arrive as Integer and are widened without loss.
            l = TemporalFactory.intToLong((Integer) tv.getValue());
            break;
        case Decimal:
        case Numeric:
            BigDecimal bd = (BigDecimal) tv.getValue();
            // The SqlLimits bounds are checked first and the fraction second: anything past the
            // long range is out of range, 12.5 is logged as truncation, and 12.00 converts to 12.
            if (bd.compareTo(SqlLimits.LONG_MAX_DECIMAL) > 0 || bd.compareTo(SqlLimits.LONG_MIN_DECIMAL) < 0) {
                logOutOfRange(field, type, DataType.BigInt, tv.getValue());
            } else if (!isWholeNumber(bd)) {
                logTruncation(field, type, DataType.BigInt, tv.getValue(), false);
            } else {
                l = TemporalFactory.toLong(bd.longValue());
            }
            break;
        case Double:
        case Float:
        case Real:
            double dbl = (Double) tv.getValue();
            // Doubles beyond the long range, such as 1e19, are logged as out of range before the
            // cast.
            if (dbl > Long.MAX_VALUE || dbl < Long.MIN_VALUE) {
                logOutOfRange(field, type, DataType.BigInt, tv.getValue());
            } else {
                long ll = (long) dbl;
                // The cast drops any fraction, so 2.5 becomes 2, differs from the double, and is
                // logged as truncation with a null result.
                if (ll != dbl) {
                    logTruncation(field, type, DataType.BigInt, tv.getValue(), false);
                } else {
                    l = TemporalFactory.toLong(ll);
                }
            }
            break;
        case Position:
            // Position values are stored as Integer and widened the same way as the integer types.
            l = TemporalFactory.intToLong((Integer) tv.getValue());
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
            logIllegalConversion(field, type, DataType.BigInt, tv.getValue());
            break;
        default:
            break;
        }

        AsyncLogBuilder logBuilder = ((AbstractDriverConnection)conn).logBuilder;
        // The trace is built only at the finest level, using the Long's own string form.
        if (logBuilder.isFinest()) {
            traceConversion(logBuilder, type, tv, val, l == null ? null : l.toString(), "PxLong");
        }

        return l;
    }
}
