/*
 * Wraps a named binary value together with the data type it was created under, so one class serves
 * several binary column types; its text output is the Base64 form of the bytes, in quotes.
 */
package dratalix.autorestphoenix.api.data;

public class BinaryValue extends DataRow implements TypedValue<dratalix.autorestphoenix.api.type.BinaryValue>
{
    private dratalix.autorestphoenix.api.type.DataType dataType;
    private dratalix.autorestphoenix.api.type.BinaryValue value;

    BinaryValue(String name, dratalix.autorestphoenix.api.type.DataType dataType, dratalix.autorestphoenix.api.type.BinaryValue value)
    {
        super(name);
        this.value = value;
        // dataType is kept as given because the factory creates this row for Binary, Bit, Blob,
        // LongVarBinary and VarBinary alike.
        this.dataType = dataType;
    }

    @Override
    public dratalix.autorestphoenix.api.type.DataType getType()
    {
        return dataType;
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
        // The stored value must be the sql.types BinaryValue implementation to reach its raw
        // bytes; any other implementation makes this cast throw ClassCastException.
        byte[] bytes = ((dratalix.autorestphoenix.sql.types.BinaryValue)value).getBytes();
        builder.append('"').append(dratalix.autorestphoenix.api.type.Base64Encoder.encode(bytes)).append('"');
        return builder;
    }

    @Override
    public String toString()
    {
        return super.name + ":" + dataType.name() + ":" + dratalix.autorestphoenix.api.type.Base64Encoder.encode((
                (dratalix.autorestphoenix.sql.types.BinaryValue) value).getBytes());
    }
}
