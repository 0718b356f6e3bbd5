/*
 * Holds a named GUID stored as a binary value, reporting DataType.GUID and rendering the bytes
 * through GuidFormatter both for output and for its debug string.
 */
package dratalix.autorestphoenix.api.data;

public class GuidValue extends DataRow implements TypedValue<dratalix.autorestphoenix.api.type.BinaryValue>
{
    private dratalix.autorestphoenix.api.type.BinaryValue value;

    GuidValue(String name, dratalix.autorestphoenix.api.type.BinaryValue value)
    {
        super(name);
        this.value = value;
    }

    @Override
    public dratalix.autorestphoenix.api.type.DataType getType()
    {
        return dratalix.autorestphoenix.api.type.DataType.GUID;
    }

    @Override
    public dratalix.autorestphoenix.api.type.BinaryValue getValue()
    {
        return value;
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean withName)
    {
        if (withName)
            appendName(builder);
        // The value must be the sql.types BinaryValue implementation to reach its raw bytes,
        // otherwise the cast throws ClassCastException; the formatted text is quoted so it appears
        // as a string.
        byte[] bytes = ((dratalix.autorestphoenix.sql.types.BinaryValue) value).getBytes();
        builder.append('"').append(dratalix.autorestphoenix.api.type.GuidFormatter.format(bytes)).append('"');
        return builder;
    }

    @Override
    public String toString()
    {
        return name + ":GUID:" + dratalix.autorestphoenix.api.type.GuidFormatter.format(((dratalix.autorestphoenix.sql.types.BinaryValue) value).getBytes());
    }
}
