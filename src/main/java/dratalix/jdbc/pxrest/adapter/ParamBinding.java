/*
 * Binds a parameter name to a metadata field and its raw text arguments, turning any argument into
 * the field's value through the session on request.
 */
package dratalix.jdbc.pxrest.adapter;

import java.util.Collection;

import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.ImmutableCollection;
import dratalix.autorestphoenix.api.data.ValueFactory;
import dratalix.autorestphoenix.api.metadata.MetadataField;

class ParamBinding
{
private final MetadataField field;
private final String name;
private final String[] arguments;
private final boolean multiValued;

ParamBinding(MetadataField field, String paramName, String[] arguments)
{
    this.field = field;
    this.name = paramName;
    this.arguments = arguments;
    // Multi-valued is taken from the record's read-only flag. The record must be a ColumnDefinition.
    multiValued = ((ColumnDefinition) field.getRecord()).isReadOnlyFlag();
}

final MetadataField getField()
{
    return this.field;
}

final String getName()
{
    return this.name;
}

final boolean isMultiValued()
{
    return this.multiValued;
}

final String getPrimaryArgument()
{
    // Throws ArrayIndexOutOfBoundsException when the argument array is empty.
    return arguments[0];
}

final String getArgument(int index)
{
    return arguments[index];
}

/**
 * The text at index is wrapped as a text value and read by the field, so its parsing rules decide
 * the result; index must be below getArgumentCount.
 */
final Object resolveArgument(AbstractSession dc, int index)
{
    return this.field.readValue(dc, ValueFactory.INSTANCE
        .textValue((CharSequence) arguments[index]));
}

/**
 * Wraps a fixed-size list view of the array in an ImmutableCollection.
 */
final Collection<String> getArguments()
{
    return new ImmutableCollection<>(java.util.Arrays.asList(arguments));
}

final int getArgumentCount()
{
    return arguments.length;
}
}
