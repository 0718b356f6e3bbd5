/*
 * Converts one typed value from a data row into a Double, returning null when no faithful double
 * exists. convert switches on the value's DataType. Longs are accepted only when the double
 * represents them without loss, and decimals are rejected for lost precision only when the session
 * enforces that check. Strings are parsed after dropping a d or f suffix, while integers, doubles
 * and booleans map directly. Rejections are logged through the inherited helpers rather than
 * thrown, and the outcome is traced at the finest log level.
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

public class DoubleConverter extends AbstractConverter<Double> {

    /**
     * Single shared instance reached through getInstance; convert holds no state between calls.
     */
    private static final DoubleConverter INSTANCE = new DoubleConverter();

    private DoubleConverter() {}

    public static DoubleConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public Double convert(AbstractSession conn, MetadataField field, DataRow val, long precision, int scale) {
        DataType type = val.getType();
        TypedValue tv = (TypedValue) val;
        Double d = null;

        switch (type) {
        case BigInt:
            long l = (Long) tv.getValue();
            // Widening a long to double loses low bits above 2^53: 9007199254740993 becomes
            // 9007199254740992, so the cast back differs.
            double asDouble = l;
            // reject longs that cannot be represented exactly as a double
            if ((long) asDouble != l) {
                logTruncation(field, type, DataType.Double, tv.getValue(), false);
            } else {
                d = asDouble;
            }
            break;
        case Integer:
        case SmallInt:
        case TinyInt:
            d = (double) (Integer) tv.getValue();
            break;
        case Double:
        case Float:
        case Real:
            d = (Double) tv.getValue();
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
                // Only lowercase d or f suffixes are stripped, so "1.5f" parses as 1.5. The length
                // test protects an empty string, which then fails parseDouble and is logged by
                // exception class name.
                if (length > 0 && (s.charAt(length - 1) == 'd' || s.charAt(length - 1) == 'f')) {
                    s = s.substring(0, length - 1);
                }
                try {
                    d = Double.parseDouble(s);
                } catch (Exception ex) {
                    d = null;
                    logConversionError(field, type, DataType.Double, tv.getValue(), ex.getClass().getSimpleName());
                }
            }
            break;
        case Decimal:
        case Numeric:
            BigDecimal bd = (BigDecimal) tv.getValue();
            // doubleValue yields an infinity when the decimal exceeds the double range, and that
            // case is reported as out of range.
            d = bd.doubleValue();
            if (d == Double.NEGATIVE_INFINITY || d == Double.POSITIVE_INFINITY) {
                d = null;
                logOutOfRange(field, type, DataType.Double, tv.getValue());
            } else if (bd.compareTo(new BigDecimal(d)) != 0 && isDecimalDoubleRoundingEnforced(conn)) {
                d = null;
                logTruncation(field, type, DataType.Double, tv.getValue(), false);
            }
            break;
        case Bit:
        case Boolean:
            // True maps to 1.0 and false to the shared ZERO_DOUBLE constant.
            d = (Boolean) tv.getValue() ? new Double(1.0) : TemporalFactory.ZERO_DOUBLE;
            break;
        case Binary:
        case Blob:
        case LongVarBinary:
        case VarBinary:
        case Date:
        case GUID:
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
            // These types have no numeric reading, so they are logged and the result stays null.
            logIllegalConversion(field, type, DataType.Double, tv.getValue());
            break;
        default:
            break;
        }

        AsyncLogBuilder logBuilder = ((AbstractDriverConnection)conn).logBuilder;
        // The trace is built only at the finest level, using the Double's own string form.
        if (logBuilder.isFinest()) {
            traceConversion(logBuilder, type, tv, val, d == null ? null : d.toString(), "PxDouble");
        }

        return d;
    }
}
