package dratalix.autorestphoenix.api.props;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.ZephyrMetadata;
import dratalix.autorestphoenix.api.props.GroupSpec.Type;

/**
 * The property values of one connection (or of one group of options), resolved against a table of
 * definitions. A getter answers the value that was set, else the registered default, else null.
 * Changes made after resolving mark the values dirty and, by the flags of the definition, ask for
 * the config to be rewritten (needsRefresh) or the schema to be reloaded (needsReload).
 */
public class ConnectionProperties
{
	private final PropertyStore store;
	private final JdbcDialect dialect;
	/** Values set, by registered name (or lower-case name when not registered). */
	private final Map<String, Object> values = new LinkedHashMap<>();
	private boolean resolved;
	private boolean locked;
	private boolean dirty;
	private boolean needsRefresh;
	private boolean needsReload;

	public ConnectionProperties(PropertyStore store, JdbcDialect dialect)
	{
		this.store = store;
		this.dialect = dialect;
	}

	void copyFrom(ConnectionProperties other)
	{
		values.putAll(other.values);
	}

	void setResolved()
	{
		resolved = true;
	}

	private String keyOf(String name)
	{
		GroupSpec spec = store.get(name);
		return spec != null ? spec.getName() : name.toLowerCase();
	}

	/**
	 * The value set for a name, or null.
	 */
	Object get(String name)
	{
		return values.get(keyOf(name));
	}

	private Object value(String name)
	{
		Object value = values.get(keyOf(name));
		if (value == null)
		{
			GroupSpec spec = store.get(name);
			value = (spec == null) ? null : spec.getDefaultValue();
		}
		return value;
	}

	/**
	 * The text of a value of a registered definition, else the stored text.
	 */
	private String text(String name, Object value)
	{
		GroupSpec spec = store.get(name);
		return spec != null ? spec.format(value) : (value instanceof char[] ? new String((char[])value) : value == null ? null : value.toString());
	}

	/**
	 * The text default of a definition (as found by its table), e.g. the configured choice.
	 */
	public static String resolveAlias(GroupSpec spec)
	{
		return spec == null ? null : spec.format(spec.getDefaultValue());
	}

	public String getString(String name)
	{
		return text(name, value(name));
	}

	public char[] getChars(String name)
	{
		Object value = value(name);
		return (value == null || value instanceof char[]) ? (char[])value : text(name, value).toCharArray();
	}

	public String getUser()
	{
		return getString("user");
	}

	public Integer getInteger(String name)
	{
		Number number = number(name);
		return number == null ? null : Integer.valueOf(number.intValue());
	}

	public Long getLong(String name)
	{
		Number number = number(name);
		return number == null ? null : Long.valueOf(number.longValue());
	}

	public Double getDouble(String name)
	{
		Number number = number(name);
		return number == null ? null : Double.valueOf(number.doubleValue());
	}

	private Number number(String name)
	{
		Object value = value(name);
		if (value instanceof Number)
			return (Number)value;
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		try
		{
			return value == null ? null : Double.valueOf(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public boolean getBoolean(String name)
	{
		Object value = value(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).intValue() != 0;
		String s = (value == null) ? "" : text(name, value).trim();
		return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on");
	}

	public URI getUri(String name)
	{
		Object value = value(name);
		if (value == null || value instanceof URI)
			return (URI)value;
		String s = text(name, value).trim();
		return s.isEmpty() ? null : URI.create(s);
	}

	/**
	 * A value of the form "name=value,name=value" as a map, or null when not set.
	 */
	public Map<String, String> getMap(String name)
	{
		String s = getString(name);
		if (s == null || s.trim().isEmpty())
			return null;
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : s.split(","))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		return map;
	}

	public JdbcDialect getDriver()
	{
		return dialect;
	}

	public boolean hasProperty(String name)
	{
		return values.get(keyOf(name)) != null;
	}

	public boolean isUnset(String name)
	{
		return !hasProperty(name);
	}

	/**
	 * Sets a typed value (null removes it).
	 */
	public void set(String name, Object value)
	{
		if (locked)
			throw new IllegalStateException("Properties are locked: " + name);
		GroupSpec spec = store.get(name);
		String key = keyOf(name);
		Object old = (value == null) ? values.remove(key) : values.put(key, value);
		if (resolved && !Arrays.deepEquals(new Object[] { old }, new Object[] { value }))
		{
			dirty = true;
			needsRefresh |= spec != null && spec.isPersist();
			needsReload |= spec != null && spec.isReload();
		}
	}

	/**
	 * Sets a value from its text, converted to the type of its definition.
	 */
	public void set(String name, String text)
	{
		GroupSpec spec = store.get(name);
		set(name, spec == null ? text : spec.parse(text));
	}

	public void remove(String name)
	{
		set(name, (Object)null);
	}

	/**
	 * The values set and the defaults, as text under lower-case names.
	 */
	public Properties toProperties()
	{
		Properties properties = new Properties();
		for (GroupSpec spec : store.specs())
			if (spec.getDefaultValue() != null)
				properties.setProperty(spec.getName().toLowerCase(), spec.format(spec.getDefaultValue()));
		for (Map.Entry<String, Object> entry : values.entrySet())
			properties.setProperty(entry.getKey().toLowerCase(), text(entry.getKey(), entry.getValue()));
		return properties;
	}

	/**
	 * "name=value;" of every key property that has a value (a secret as "name=;"), in the order of
	 * definition: the settings that identify a connection and must match its stored config.
	 */
	public String getOptionString()
	{
		return render(true);
	}

	/**
	 * "name=value;" of the key and persisted properties that were set (a secret as "name=;"): what
	 * is written to the config.
	 */
	public String getDetails()
	{
		return render(false);
	}

	private String render(boolean effective)
	{
		StringBuilder sb = new StringBuilder();
		for (GroupSpec spec : store.specs())
		{
			if (!(spec.isKey() || (!effective && spec.isPersist())))
				continue;
			Object value = effective ? value(spec.getName()) : values.get(spec.getName());
			// a secret shows only that it is set, and reads back as set but empty
			String s = (spec.getType() == Type.SECRET && value != null) ? "" : spec.format(value);
			if (s != null)
				sb.append(spec.getName()).append('=').append(s.indexOf(';') < 0 ? s : '{' + s + '}').append(';');
		}
		return sb.toString();
	}

	/**
	 * The value of a property, taken from the metadata's properties when the connection gives none.
	 */
	public String resolve(String name, ZephyrMetadata metadata)
	{
		String value = getString(name);
		if ((value == null || value.isEmpty()) && metadata != null && metadata.hasZephyrProperty(name))
			for (Map.Entry<String, String> entry : metadata.getZephyrProperties().entrySet())
				if (entry.getKey().equalsIgnoreCase(name))
					return entry.getValue();
		return value;
	}

	/**
	 * The values of the names one after another; a quoted name is a literal, so {user, ':', password}
	 * gives "user:password" (and "user:" for an empty password).
	 */
	public String resolve(String[] names, ZephyrMetadata metadata)
	{
		StringBuilder sb = new StringBuilder();
		for (String name : names)
		{
			String value = name.length() > 1 && name.startsWith("'") && name.endsWith("'")
					? name.substring(1, name.length() - 1) : resolve(name, metadata);
			if (value != null)
				sb.append(value);
		}
		return sb.toString();
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public boolean needsRefresh()
	{
		return needsRefresh;
	}

	public void setNeedsRefresh(boolean needsRefresh)
	{
		this.needsRefresh = needsRefresh;
	}

	public boolean needsReload()
	{
		return needsReload;
	}

	public void setNeedsReload(boolean needsReload)
	{
		this.needsReload = needsReload;
	}
}
