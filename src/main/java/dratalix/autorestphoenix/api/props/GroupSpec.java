package dratalix.autorestphoenix.api.props;

import java.net.URI;
import java.net.URISyntaxException;

import dratalix.autorestphoenix.api.PhoenixErrors;

/**
 * Definition of one connection property: its name and short form, value type, default, bounds or
 * choices, the normalizer and three flags. A key property takes part in the option string that
 * identifies a connection, a persisted one is written to the schema map's config, and a change to
 * a reload property after resolving asks for the schema to be reloaded.
 */
public class GroupSpec
{
	/** Value types; an OPTION value is held as the Short index of its choice. */
	public enum Type { BOOLEAN, DOUBLE, INTEGER, LONG, SECRET, STRING, OPTION, URI }

	private final String name;
	private final String abbreviation;
	private final Type type;
	private final boolean key;
	private final boolean persist;
	private final boolean reload;
	private final Object defaultValue;
	private final String[] choices;
	private final long min;
	private final long max;
	private final ValueNormalizer normalizer;

	/**
	 * @param name "name" or "name|ABBR"
	 */
	GroupSpec(String name, Type type, boolean key, boolean persist, boolean reload, Object defaultValue,
			String[] choices, long min, long max, ValueNormalizer normalizer)
	{
		int bar = name.indexOf('|');
		this.name = bar < 0 ? name : name.substring(0, bar);
		this.abbreviation = bar < 0 ? null : name.substring(bar + 1);
		this.type = type;
		this.key = key;
		this.persist = persist;
		this.reload = reload;
		this.choices = choices;
		this.min = min;
		this.max = max;
		this.normalizer = normalizer;
		this.defaultValue = (defaultValue instanceof String && type != Type.STRING) ? parse((String)defaultValue) : defaultValue;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The same definition with another default, given as text.
	 */
	GroupSpec withDefault(String text)
	{
		return new GroupSpec(abbreviation == null ? name : name + '|' + abbreviation, type, key, persist, reload,
				type == Type.STRING ? text : parse(text), choices, min, max, normalizer);
	}

	public String getAbbreviation()
	{
		return abbreviation;
	}

	public Type getType()
	{
		return type;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}

	public ValueNormalizer getNormalizer()
	{
		return normalizer;
	}

	public boolean isKey()
	{
		return key;
	}

	public boolean isPersist()
	{
		return persist;
	}

	public boolean isReload()
	{
		return reload;
	}

	/**
	 * Converts the text given for this property to its typed value; empty text of a non-text type
	 * gives null. A value of the wrong form is error 7005.
	 */
	public Object parse(String text)
	{
		if (text == null)
			return null;
		String s = text.trim();
		if (s.isEmpty() && type != Type.STRING && type != Type.SECRET)
			return null;
		try
		{
			switch (type)
			{
				case SECRET:
					return text.toCharArray();
				case BOOLEAN:
					if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on"))
						return Boolean.TRUE;
					if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off"))
						return Boolean.FALSE;
					break;
				case INTEGER:
					return Integer.valueOf(s);
				case LONG:
					return Long.valueOf(s);
				case DOUBLE:
					return Double.valueOf(s);
				case OPTION:
					for (int i = 0; i < choices.length; i++)
						if (choices[i].equalsIgnoreCase(s))
							return Short.valueOf((short)i);
					break;
				case URI:
					return new URI(s);
				default:
					return text;
			}
		}
		catch (NumberFormatException e)
		{
			// falls to the error below
		}
		catch (URISyntaxException e)
		{
			throw PhoenixErrors.uriSyntaxError(e);
		}
		throw PhoenixErrors.createError(7005, name, text);
	}

	/**
	 * Checks a (normalized) value against the bounds: the range of a number, the length of a text.
	 * A value out of bounds is error 7005.
	 */
	public void check(Object value)
	{
		long n;
		if (value instanceof Number && (type == Type.INTEGER || type == Type.LONG))
			n = ((Number)value).longValue();
		else if (value instanceof String && type == Type.STRING && min >= 0)
			n = ((String)value).length();
		else
			return;
		if (min <= max && (n < min || n > max))
			throw PhoenixErrors.createError(7005, name, value);
	}

	/**
	 * Renders a typed value of this property as text: the choice for an option, the characters of a
	 * secret.
	 */
	public String format(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof char[])
			return new String((char[])value);
		if (type == Type.OPTION && value instanceof Number)
		{
			int index = ((Number)value).intValue();
			return (index >= 0 && index < choices.length) ? choices[index] : null;
		}
		return value.toString();
	}
}
