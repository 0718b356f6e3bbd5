package dratalix.autorestphoenix.api.data;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import dratalix.autorestphoenix.api.type.DataType;

/**
 * One value read from a REST response: a named scalar, list or object. The name is the JSON
 * member name, empty for list items and null for whole rows.
 */
public abstract class DataRow
{
    protected final String name;

    protected DataRow(String name)
    {
        this.name = name;
    }

    public abstract DataType getType();

    /**
     * Writes this value as JSON text, with its member name in front when withName is set.
     */
    public abstract StringBuilder appendTo(StringBuilder json, boolean withName);

    /**
     * Writes the member-name prefix, e.g. "name":
     */
    protected void appendName(StringBuilder json)
    {
        appendText(json, name == null ? "" : name);
        json.append(':');
    }

    /**
     * Writes text as a quoted JSON string.
     */
    protected static void appendText(StringBuilder json, String text)
    {
        json.append('"').append(JsonStringEncoder.getInstance().quoteAsString(text)).append('"');
    }
}
