/*
 * A composite row of type List whose debug string recursively includes each item's own debug
 * string.
 */
package dratalix.autorestphoenix.api.data;

public class ListValue extends CompositeValue
{
    public ListValue(String name)
    {
        super(name);
    }

    @Override
    public dratalix.autorestphoenix.api.type.DataType getType()
    {
        return dratalix.autorestphoenix.api.type.DataType.List;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(name).append(":List:[");
        boolean first = true;
        for (DataRow item : getItems()) {
            if (first)
                first = false;
            else
                builder.append(',');
            // Items keep their name and type prefix here, e.g. list ids holding IntegerValue a=1
            // and b=2 gives ids:List:[a:Integer:1,b:Integer:2].
            builder.append(item.toString());
        }
        builder.append(']');
        return builder.toString();
    }
}
