/*
 * Converts one typed value from a data row into a BigDecimal for a decimal target, then fits it to
 * the requested precision and scale. convert first switches on the value's DataType to build a
 * candidate: integers and booleans are wrapped, doubles are expanded, strings are parsed and
 * decimals pass through. Unsupported types and failed parses are logged through the inherited
 * converter helpers and leave the result null. The candidate is then checked against the precision
 * and padded or rounded to the scale according to the session's decimalRoundingMethod property.
 * Finally it is traced at the finest log level and returned.
 */
package dratalix.autorestphoenix.convert;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.type.DataType;

public class DecimalConverter extends AbstractConverter<BigDecimal> {

    /**
     * Single shared instance; the constructor is private, so callers obtain it through
     * getInstance, and convert keeps all its working values in locals.
     */
    private static final DecimalConverter INSTANCE = new DecimalConverter();

    private DecimalConverter() {}

    public static DecimalConverter getInstance() {
        return INSTANCE;
    }

    /**
     * Most failures are reported through the log helpers and give a null result; only rounding
     * method 3 throws.
     */
    @Override
    public BigDecimal convert(AbstractSession conn, MetadataField field, DataRow val, long precision, int scale) {
        DataType type = val.getType();
        TypedValue tv = (TypedValue) val;
        BigDecimal bd = null;
        // Stays true except for floating inputs, where the session decides whether the precision
        // limit applies at all.
        boolean checkPrecision = true;

        switch (type) {
        case BigInt:
            bd = new BigDecimal((Long) tv.getValue());
            break;
        case Integer:
        case SmallInt:
        case TinyInt:
            bd = new BigDecimal((Integer) tv.getValue());
            break;
        case Double:
        case Float:
        case Real:
            // A precision of 34 matches the 34 significant digits of MathContext.DECIMAL128, so
            // the double is rounded to that context; otherwise its exact binary expansion is kept,
            // so 0.1 becomes 0.1000000000000000055511151231257827...
            if (precision == 34L) {
                bd = new BigDecimal((Double) tv.getValue(), MathContext.DECIMAL128);
            } else {
                bd = new BigDecimal((Double) tv.getValue());
            }
            checkPrecision = isDecimalDoubleRoundingEnforced(conn);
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
                // The length test keeps charAt from reading index -1 on an empty string. A
                // trailing m or M is dropped, so "12.5m" parses as 12.5, while "" still fails in
                // the BigDecimal constructor and is logged.
                if (length > 0 && (s.charAt(length - 1) == 'm' || s.charAt(length - 1) == 'M')) {
                    s = s.substring(0, length - 1);
                }
                try {
                    bd = new BigDecimal(s);
                } catch (NumberFormatException nfe) {
                    logConversionError(field, type, DataType.Decimal, tv.getValue(), nfe.getMessage());
                }
            }
            break;
        case Decimal:
        case Numeric:
            bd = (BigDecimal) tv.getValue();
            break;
        case Bit:
        case Boolean:
            bd = (Boolean) tv.getValue() ? BigDecimal.ONE : BigDecimal.ZERO;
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
            logIllegalConversion(field, type, DataType.Decimal, tv.getValue());
            break;
        default:
            break;
        }

        // Precision counts significant digits: with precision 5, the value 123456 has precision 6,
        // so it is logged as truncation and discarded. A precision of 0 or less disables the
        // check.
        if (bd != null && precision > 0L && bd.precision() > precision && checkPrecision) {
            logTruncation(field, type, DataType.Decimal, tv.getValue(), true);
            bd = null;
        }

        // A negative scale skips all scale adjustment.
        if (bd != null && scale >= 0) {
            if (bd.scale() < scale) {
                // Raising the scale only appends zeros, so no rounding mode is needed: 12.5 at
                // scale 3 becomes 12.500.
                bd = bd.setScale(scale);
            } else if (bd.scale() > scale) {
                // Reducing the scale depends on the session's decimalRoundingMethod; any value
                // other than 1, 2 or 3 leaves the extra digits in place.
                final int decimalRoundingBehavior = conn.getProperties().getInteger("decimalRoundingMethod");
                switch (decimalRoundingBehavior) {
                case 1:
                    final BigDecimal roundedHalfEven = bd.setScale(scale, RoundingMode.HALF_EVEN);
                    // compareTo ignores scale, so dropping trailing zeros (2.50 to 2.5) is not
                    // logged. By contrast, 2.345 at scale 2 rounds half-even to 2.34 and is logged
                    // as truncation but still returned.
                    if (roundedHalfEven.compareTo(bd) != 0) {
                        logTruncation(field, type, DataType.Decimal, tv.getValue(), false);
                    }
                    bd = roundedHalfEven;
                    break;
                case 2:
                    // FLOOR rounds toward negative infinity, so -1.25 at scale 1 becomes -1.3.
                    final BigDecimal roundedFloor = bd.setScale(scale, RoundingMode.FLOOR);
                    if (roundedFloor.compareTo(bd) != 0) {
                        logTruncation(field, type, DataType.Decimal, tv.getValue(), false);
                    }
                    bd = roundedFloor;
                    break;
                case 3:
                    // any rounding that changes the value is an error here
                    final BigDecimal roundedUnnecessary = bd.setScale(scale, RoundingMode.HALF_EVEN);
                    if (roundedUnnecessary.compareTo(bd) != 0) {
                        // The error carries the target precision and scale.
                        throw PhoenixErrors.createError(9959, precision, scale);
                    }
                    bd = roundedUnnecessary;
                    break;
                default:
                    break;
                }
            }
        }

        AsyncLogBuilder logBuilder = ((AbstractDriverConnection)conn).logBuilder;
        // Tracing runs only at the finest level; toPlainString keeps exponent notation such as
        // 1E+3 out of the logged text.
        if (logBuilder.isFinest()) {
            traceConversion(logBuilder, type, tv, val, bd == null ? null : bd.toPlainString(), "PxDecimal");
        }

        return bd;
    }
}
