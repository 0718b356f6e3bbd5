/*
 * Builds typed data rows from Java values, and every of-method turns a null input into a NullValue
 * row. Null, true and false rows are cached and shared per name, and nameless text rows are cached
 * per text; all other rows are created fresh on each call. forceValue maps a DataType plus an
 * untyped object onto rows, casting the object to the Java type the data type expects.
 */
package dratalix.autorestphoenix.api.data;

import java.math.BigDecimal;
import java.util.Map;
import java.util.WeakHashMap;

import dratalix.autorestphoenix.api.type.DataType;

public class ValueFactory
{
    /**
     * The single shared instance; the private constructor allows no other, so all callers share
     * the same caches.
     */
    public static final ValueFactory INSTANCE = new ValueFactory();

    /**
     * Keyed by row name (textValues by text); a cached row is shared between all callers that ask
     * for the same key.
     */
    private final Map<String, DataRow> nullValues = new WeakHashMap<String, DataRow>(); // Cache DataRow[null](name)
    private final Map<String, DataRow> simpleValues = new WeakHashMap<String, DataRow>(); // Cache DataRow[true](name)
    private final Map<String, DataRow> booleanValues = new WeakHashMap<String, DataRow>(); // Cache DataRow[false](name)
    private final Map<String, DataRow> textValues = new WeakHashMap<String, DataRow>(); // Cache DataRow[String](name)

    private ValueFactory()
    {
    }

    public DataRow nullValue(String name)
    {
        DataRow row = nullValues.get(name);
        if (row == null) {
            row = new NullValue(name);
            nullValues.put(name, row);
        }
        return row;
    }

    public DataRow ofBoolean(String name, Boolean value)
    {
        if (value == null)
            return nullValue(name);
        // true maps to the cached simpleValue row and false to the cached booleanValue row, so two
        // calls with the same name and value return the same object.
        return value ? simpleValue(name) : booleanValue(name);
    }

    public DataRow simpleValue(String name)
    {
        DataRow row = simpleValues.get(name);
        if (row == null) {
            row = new BooleanValue2(name);
            simpleValues.put(name, row);
        }
        return row;
    }

    public DataRow booleanValue(String name)
    {
        DataRow row = booleanValues.get(name);
        if (row == null) {
            row = new BooleanValue(name);
            booleanValues.put(name, row);
        }
        return row;
    }

    public DataRow ofGuid(String name, dratalix.autorestphoenix.api.type.BinaryValue value)
    {
        if (value == null)
            return nullValue(name);
        return new GuidValue(name, value);
    }

    public DataRow ofDouble(String name, Double value)
    {
        if (value == null)
            return nullValue(name);
        return new DoubleValue(name, value);
    }

    public DataRow ofInteger(String name, Integer value)
    {
        if (value == null)
            return nullValue(name);
        return new IntegerValue(name, value);
    }

    public DataRow ofBigInt(String name, Long value)
    {
        if (value == null)
            return nullValue(name);
        return new BigIntValue(name, value);
    }

    public DataRow ofDecimal(String name, BigDecimal value)
    {
        if (value == null)
            return nullValue(name);
        return new DecimalValue(name, value);
    }

    public DataRow ofText(String name, CharSequence value)
    {
        if (value == null)
            return nullValue(name);
        // A non-empty name gets a fresh VarCharValue, so ofText("city", "Oslo") twice yields two
        // objects; a null or empty name falls through to the cached nameless text row.
        if ((name != null) && !name.isEmpty())
            return new VarCharValue(name, value.toString());
        return textValue(value);
    }

    public DataRow textValue(CharSequence text)
    {
        if (text == null)
            return nullValue("");

        String value = text.toString();
        // Keyed by the text itself, so ofText("", "Oslo") and textValue("Oslo") return the same
        // instance.
        DataRow row = textValues.get(value);
        if (row == null) {
            row = new VarCharValue("", value);
            textValues.put(value, row);
        }
        return row;
    }

    public DataRow forceValue(String name, DataType dataType, Object value)
    {
        // A null value overrides any requested type; a Boolean type with true becomes Simple so it
        // shares the simpleValue cache, while false stays Boolean, and the Boolean cast throws
        // ClassCastException for a non-Boolean value.
        if (value == null) {
            dataType = DataType.Null;
        } else if ((dataType == DataType.Boolean) && ((Boolean) value)) {
            dataType = DataType.Simple;
        }

        // Each case casts value to the Java type its data type expects, e.g. Double, Float and
        // Real all need a Double object; a mismatched object throws ClassCastException, and a null
        // dataType with a non-null value throws NullPointerException at this switch.
        switch (dataType) {
        case Null:
            DataRow row = nullValues.get(name);
            if (row == null) {
                row = new NullValue(name);
                nullValues.put(name, row);
            }
            return row;
        case Simple:
            row = simpleValues.get(name);
            if (row == null) {
                row = new BooleanValue2(name);
                simpleValues.put(name, row);
            }
            return row;
        case Boolean:
            row = booleanValues.get(name);
            if (row == null) {
                row = new BooleanValue(name);
                booleanValues.put(name, row);
            }
            return row;
        case BigInt: return new BigIntValue(name, (Long) value);
        case Integer: return new IntegerValue(name, (Integer) value);
        case VarChar: return new VarCharValue(name, (String) value);
        case Position: return new PositionValue(name, (Integer) value);

        // These types produce generic ObjectValue2 rows, so forceValue with Double or Decimal
        // returns a different class than ofDouble or ofDecimal.
        case Double:
        case Float:
        case Real: return new ObjectValue2<Double>(name, dataType, (Double) value);

        case Numeric:
        case Decimal: return new ObjectValue2<BigDecimal>(name, dataType, (BigDecimal) value);

        case Char:
        case Clob:
        case LongVarChar:
        case NVarChar:
        case VarCharIgnoreCase: return new ObjectValue2<String>(name, dataType, (String) value);

        case Date:
        case Timestamp:
        case TimestampWithTimeZone: return new ObjectValue2<dratalix.autorestphoenix.api.type.DateTimeValue>(name, dataType, (dratalix.autorestphoenix.api.type.DateTimeValue) value);

        case Time:
        case TimeWithTimeZone: return new ObjectValue2<dratalix.autorestphoenix.api.type.TimeValue>(name, dataType, (dratalix.autorestphoenix.api.type.TimeValue) value);

        case TinyInt:
        case SmallInt: return new IntValue(name, dataType, (Integer) value);

        case GUID: return new GuidValue(name, (dratalix.autorestphoenix.api.type.BinaryValue) value);
        case Binary:
        case Bit:
        case Blob:
        case LongVarBinary:
        case VarBinary: return new BinaryValue(name, dataType, (dratalix.autorestphoenix.api.type.BinaryValue) value);

        default:
            // Any data type without a case, such as List, ends here.
            throw new RuntimeException("Cannot force value " + dataType + " into a primitive type");
        }
    }
}
