package dratalix.autorestphoenix.api.zephyr;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.type.DataType3;
import dratalix.autorestphoenix.api.type.TypeInfo;
import dratalix.autorestphoenix.api.zephyr.type.ValueType;

/**
 * A boolean type whose service spells true and false its own way, e.g. "Y" and "N": values are
 * written with those spellings, and only those (in any case) are read back.
 */
public class ValueChoice extends ValueType {
    private final String firstValue;
    private final String secondValue;

    public ValueChoice(DataType3<?> typeMap, TypeInfo info, String firstValue, String secondValue) {
        super(typeMap, info);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    /**
     * @return the spelling of true
     */
    public String getFirstValue() {
        return firstValue;
    }

    /**
     * @return the spelling of false
     */
    public String getSecondValue() {
        return secondValue;
    }

    @Override
    public Object format(Object value, ColumnDefinition column, AbstractSession session) {
        return value instanceof Boolean ? (((Boolean) value) ? firstValue : secondValue) : super.format(value, column, session);
    }

    @Override
    public Object decode(String text, ColumnDefinition column, AbstractSession session) {
        String value = text.trim();
        if (value.equalsIgnoreCase(firstValue))
            return Boolean.TRUE;
        if (value.equalsIgnoreCase(secondValue))
            return Boolean.FALSE;
        throw new IllegalArgumentException("Saw \"" + text + "\", expected \"" + firstValue + "\" or \"" + secondValue + '"');
    }
}
