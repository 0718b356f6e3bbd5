package dratalix.autorestphoenix.api.data;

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
     * Writes text as a quoted JSON string, escaping quotes, backslashes and control characters.
     */
    protected static void appendText(StringBuilder json, String text)
    {
        json.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"': json.append("\\\""); break;
            case '\\': json.append("\\\\"); break;
            case '\n': json.append("\\n"); break;
            case '\r': json.append("\\r"); break;
            case '\t': json.append("\\t"); break;
            case '\b': json.append("\\b"); break;
            case '\f': json.append("\\f"); break;
            default:
                if (c < 0x20)
                    json.append(String.format("\\u%04x", (int) c));
                else
                    json.append(c);
            }
        }
        json.append('"');
    }
}
