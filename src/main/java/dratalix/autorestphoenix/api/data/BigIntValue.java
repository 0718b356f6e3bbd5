/*
 * Holds a named 64-bit integer as a data row, reporting DataType.BigInt and writing the number as
 * bare decimal digits.
 */
package dratalix.autorestphoenix.api.data;

public class BigIntValue extends DataRow implements TypedValue<Long>
{
    private long value;

    BigIntValue(String name, long value)
    {
        super(name);
        this.value = value;
    }

    @Override
    public dratalix.autorestphoenix.api.type.DataType getType()
    {
        return dratalix.autorestphoenix.api.type.DataType.BigInt;
    }

    @Override
    public Long getValue()
    {
        return value;
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean withName)
    {
        if (withName)
            appendName(builder);
        // StringBuilder.append(long) writes plain decimal digits with a leading minus when
        // negative, e.g. -42.
        builder.append(value);
        return builder;
    }

    @Override
    public String toString()
    {
        return name + ":BigInt:" + value;
    }
}
