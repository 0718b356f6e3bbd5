/*
 * Holds a named 32-bit integer row of type Integer; the primitive field is boxed each time
 * getValue is called.
 */
package dratalix.autorestphoenix.api.data;

public class IntegerValue extends DataRow implements TypedValue<Integer>
{
    private int value;

    IntegerValue(String name, int value)
    {
        super(name);
        this.value = value;
    }

    @Override
    public dratalix.autorestphoenix.api.type.DataType getType()
    {
        return dratalix.autorestphoenix.api.type.DataType.Integer;
    }

    @Override
    public Integer getValue()
    {
        return value;
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean withName)
    {
        if (withName)
            appendName(builder);
        // Written as bare decimal digits, e.g. 7 or -3, with no quotes since it is a number.
        builder.append(value);
        return builder;
    }

    @Override
    public String toString()
    {
        return name + ":Integer:" + value;
    }
}
