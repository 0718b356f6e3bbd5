/*
 * Base for data rows that hold an ordered list of child rows, exposing that list directly and
 * writing it as a bracketed, comma-separated sequence.
 */
package dratalix.autorestphoenix.api.data;

import java.util.ArrayList;

public abstract class CompositeValue extends DataRow
{
    ArrayList<DataRow> items = new ArrayList<DataRow>();

    CompositeValue(String name)
    {
        super(name);
    }

    public void add(DataRow row)
    {
        items.add(row);
    }

    public DataRow get(int index)
    {
        return items.get(index);
    }

    public ArrayList<DataRow> getItems()
    {
        return items;
    }

    public int size()
    {
        return items.size();
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean withName)
    {
        int size = items.size();
        // An empty composite appends nothing at all, not even its name.
        if (size > 0) {
            if (withName)
                appendName(builder);
            builder.append('[');
            // Children are written without names, so two IntegerValue items 1 and 2 yield [1,2].
            items.get(0).appendTo(builder, false);
            for (int index = 1; index < size; index++) {
                builder.append(',');
                items.get(index).appendTo(builder, false);
            }
            builder.append(']');
        }

        return builder;
    }
}
