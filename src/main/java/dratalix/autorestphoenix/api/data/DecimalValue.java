/*
 * Holds a named BigDecimal row of type Decimal, printed without scientific notation.
 */
package dratalix.autorestphoenix.api.data;

import java.math.BigDecimal;

public class DecimalValue extends DataRow implements TypedValue<BigDecimal>
{
    private BigDecimal value;

    DecimalValue(String name, BigDecimal value)
    {
        super(name);
        this.value = value;
    }

    @Override
    public dratalix.autorestphoenix.api.type.DataType getType()
    {
        return dratalix.autorestphoenix.api.type.DataType.Decimal;
    }

    @Override
    public BigDecimal getValue()
    {
        return value;
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean withName)
    {
        if (withName)
            appendName(builder);
        // toPlainString keeps the output a plain number: unscaled 1 with scale -3 prints 1000, not
        // 1E+3; a null value would throw here, which ofDecimal avoids by returning a null row.
        builder.append(value.toPlainString());
        return builder;
    }

    @Override
    public String toString()
    {
        return name + ":Decimal:" + value.toPlainString();
    }
}
