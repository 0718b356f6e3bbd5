/*
 * Holds a named double row of type Double, written with Java's standard double-to-text conversion.
 */
package dratalix.autorestphoenix.api.data;

public class DoubleValue extends DataRow implements TypedValue<Double>
{
    private double value;

    DoubleValue(String name, double value)
    {
        super(name);
        this.value = value;
    }

    @Override
    public dratalix.autorestphoenix.api.type.DataType getType()
    {
        return dratalix.autorestphoenix.api.type.DataType.Double;
    }

    @Override
    public Double getValue()
    {
        return value;
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean withName)
    {
        if (withName)
            appendName(builder);
        // append(double) follows Double.toString, so 1e10 appears as 1.0E10, and NaN or infinity
        // appear as NaN and Infinity.
        builder.append(value);
        return builder;
    }

    @Override
    public String toString()
    {
        return name + ":Double:" + value;
    }
}
