/*
 * Base for data rows with named members, found by exact name or regular expression and written as
 * a brace-enclosed list of name-prefixed members; toPairList reshapes the members into a map of
 * name and value pairs.
 */
package dratalix.autorestphoenix.api.data;

import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class ObjectValue extends DataRow
{
    /**
     * Members keep insertion order, and lookups scan this list linearly.
     */
    ArrayList<DataRow> members;

    ObjectValue(String name)
    {
        super(name);
        members = new ArrayList<DataRow>();
    }

    ObjectValue(String name, int capacity)
    {
        super(name);
        members = new ArrayList<DataRow>(capacity);
    }

    public int size()
    {
        return members.size();
    }

    public DataRow get(int index)
    {
        return members.get(index);
    }

    public DataRow findByName(String name)
    {
        // A name starting with ~ and longer than one character is treated as a regular expression,
        // so ~id.* matches member idx; a bare ~ is looked up literally.
        if (name.startsWith("~") && name.length() != 1)
            return findByPattern(name.substring(1));

        for (DataRow member : members) {
            if ((member != null) && member.name.equals(name))
                return member;
        }

        return null;
    }

    public DataRow findByPattern(String pattern)
    {
        // The pattern is compiled on each call and must match the whole member name; the first
        // match in member order wins.
        Pattern compiledPattern = Pattern.compile(pattern);
        for (DataRow member : members) {
            if ((member != null) && compiledPattern.matcher(member.name).matches())
                return member;
        }

        return null;
    }

    public void add(int index, DataRow row)
    {
        members.add(row);
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean withName)
    {
        if (withName)
            appendName(builder);

        builder.append('{');

        if (!members.isEmpty()) {
            builder = members.get(0).appendTo(builder, true);
            for (int index = 1; index < members.size(); index++) {
                builder.append(',');
                if (members.get(index) == null)
                    builder.append("null");
                else
                    members.get(index).appendTo(builder, true);
            }
        }

        builder.append('}');

        return builder;
    }

    public MapValue toPairList()
    {
        MapValue list = new MapValue(this.name);
        for (DataRow member : this.members) {
            // Each pair holds the member name as a cached nameless text row in slot 0 and the
            // member itself in slot 1.
            UdtValue pair = new UdtValue("", 2);
            pair.add(0, ValueFactory.INSTANCE.textValue(member.name));
            pair.add(1, member);
            list.items.add(pair);
        }

        return list;
    }
}
