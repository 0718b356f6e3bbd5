/*
 * Represents a named false boolean that carries no state beyond its name, which is why the factory
 * caches one instance per name.
 */
package dratalix.autorestphoenix.api.data;

public class BooleanValue extends DataRow implements TypedValue<Boolean>
{
    BooleanValue(String name)
    {
        super(name);
    }

    @Override
    public dratalix.autorestphoenix.api.type.DataType getType()
    {
        return dratalix.autorestphoenix.api.type.DataType.Boolean;
    }

    @Override
    public Boolean getValue()
    {
        // Always false; a true value comes from the factory's simpleValue row instead.
        return false;
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean withName)
    {
        if (withName)
            appendName(builder);
        builder.append("false");
        return builder;
    }

    @Override
    public String toString()
    {
        return name + ":Boolean:false";
    }
}
