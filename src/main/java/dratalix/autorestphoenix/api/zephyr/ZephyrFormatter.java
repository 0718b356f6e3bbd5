package dratalix.autorestphoenix.api.zephyr;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.ImmutableOrderedProperties;
import dratalix.autorestphoenix.api.type.CharTypeOptions;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.DataType3;
import dratalix.autorestphoenix.api.type.TypeInfo;
import dratalix.autorestphoenix.api.zephyr.type.ValueType;

/**
 * The type map of a Zephyr driver: the SQL types its columns may have, each a ValueType that
 * turns values into request text and back. The profile's "*maxvarchar" (default 4000) is the
 * longest VarChar and VarBinary; "*booleanvalues" (e.g. "Y,N") gives the service's spellings of
 * true and false.
 */
public class ZephyrFormatter extends DataType3<ValueType> {
    private final String[] booleanValues;

    public ZephyrFormatter(ImmutableOrderedProperties props) {
        long max = props.getInteger("*maxvarchar", 4000);
        String spellings = props.get("*booleanvalues");
        booleanValues = spellings == null ? null : spellings.split(",", 2);
        int i = 0;
        addBigIntType(i++, DataType.BigInt.name(), null, null, null);
        addBooleanType(i++, DataType.Boolean.name(), null, null, null);
        addDateType(i++, DataType.Date.name(), null, null, null);
        addDecimalType(i++, DataType.Decimal.name(), null, null, 38L, 10, null);
        addDoubleType(i++, DataType.Double.name(), null, null, null);
        addGuidType(i++, DataType.GUID.name(), null, null, 16L, null);
        addIntegerType(i++, DataType.Integer.name(), null, null, null);
        addLongVarCharType(i++, DataType.LongVarChar.name(), null, null, CharTypeOptions.getDefault(), Integer.MAX_VALUE, null);
        addTimeType(i++, DataType.Time.name(), null, null, 3, null);
        addTimestampType(i++, DataType.Timestamp.name(), null, null, 3, null);
        addVarBinaryType(i++, DataType.VarBinary.name(), null, null, max, null);
        addVarCharType(i++, DataType.VarChar.name(), null, null, CharTypeOptions.getDefault(), max, null);
    }

    @Override
    public ValueType newValue(TypeInfo type) {
        if (type.getDataType() == DataType.Boolean && booleanValues != null && booleanValues.length == 2)
            return new ValueChoice(this, type, booleanValues[0].trim(), booleanValues[1].trim());
        return new ValueType(this, type);
    }

    /**
     * JSON values of a response are kept as their text.
     */
    @Override
    public ValueType fromJsonType(AbstractSession session) {
        return lookup(DataType.LongVarChar.name());
    }
}
