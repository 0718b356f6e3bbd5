package dratalix.autorestphoenix.api.props;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.props.GroupSpec.Type;
import dratalix.jdbc.autorestbase.ConnectionTarget;
import dratalix.jdbc.autorestbase.PropertyKey;

/**
 * Table of property definitions, looked up by name or short form ignoring case. A table built
 * from another starts with a copy of its definitions; registering a name again replaces the
 * definition. The three flags of each register call are key, persist and reload (see GroupSpec).
 * A loaded bundle entry named like a property ("wsfetchsize=500") replaces its default, also for
 * properties registered later.
 */
public class PropertyStore
{
	private final Map<String, GroupSpec> specs = new LinkedHashMap<>();
	private final Map<String, GroupSpec> abbreviations = new HashMap<>();
	/** Bundles of default values, last loaded first. */
	private final List<ResourceBundle> bundles = new ArrayList<>();

	public PropertyStore()
	{
	}

	public PropertyStore(PropertyStore defaults)
	{
		specs.putAll(defaults.specs);
		abbreviations.putAll(defaults.abbreviations);
		bundles.addAll(defaults.bundles);
	}

	private void add(GroupSpec spec)
	{
		for (int i = bundles.size() - 1; i >= 0; i--)
			if (bundles.get(i).containsKey(spec.getName()))
				spec = spec.withDefault(bundles.get(i).getString(spec.getName()));
		GroupSpec old = specs.get(spec.getName().toLowerCase());
		if (old != null && old.getAbbreviation() != null)
			abbreviations.remove(old.getAbbreviation().toLowerCase());
		specs.put(spec.getName().toLowerCase(), spec);
		if (spec.getAbbreviation() != null)
			abbreviations.put(spec.getAbbreviation().toLowerCase(), spec);
	}

	/** A secret (password, token) with no default. */
	public void register(String name, boolean key, ValueNormalizer normalizer)
	{
		add(new GroupSpec(name, Type.SECRET, key, false, false, null, null, 0, -1, normalizer));
	}

	public void register(String name, boolean key, boolean persist, boolean reload, String dflt, ValueNormalizer normalizer)
	{
		add(new GroupSpec(name, Type.STRING, key, persist, reload, dflt, null, -1, -1, normalizer));
	}

	public void register(String name, boolean key, boolean persist, boolean reload, String dflt, int minLength, int maxLength, ValueNormalizer normalizer)
	{
		add(new GroupSpec(name, Type.STRING, key, persist, reload, dflt, null, minLength, maxLength, normalizer));
	}

	public void register(String name, boolean key, boolean persist, boolean reload, boolean dflt, ValueNormalizer normalizer)
	{
		add(new GroupSpec(name, Type.BOOLEAN, key, persist, reload, Boolean.valueOf(dflt), null, 0, -1, normalizer));
	}

	public void register(String name, boolean key, boolean persist, boolean reload, int dflt, ValueNormalizer normalizer)
	{
		register(name, key, persist, reload, dflt, 0, -1, normalizer);
	}

	public void register(String name, boolean key, boolean persist, boolean reload, int dflt, int min, int max, ValueNormalizer normalizer)
	{
		add(new GroupSpec(name, Type.INTEGER, key, persist, reload, Integer.valueOf(dflt), null, min, max, normalizer));
	}

	public void register(String name, boolean key, boolean persist, boolean reload, long dflt, long min, long max, ValueNormalizer normalizer)
	{
		add(new GroupSpec(name, Type.LONG, key, persist, reload, Long.valueOf(dflt), null, min, max, normalizer));
	}

	public void register(String name, boolean key, boolean persist, boolean reload, double dflt, ValueNormalizer normalizer)
	{
		add(new GroupSpec(name, Type.DOUBLE, key, persist, reload, Double.valueOf(dflt), null, 0, -1, normalizer));
	}

	public void register(String name, boolean key, boolean persist, boolean reload, URI dflt, ValueNormalizer normalizer)
	{
		add(new GroupSpec(name, Type.URI, key, persist, reload, dflt, null, 0, -1, normalizer));
	}

	/** An option whose default is given as one of the choices (or null). */
	public void register(String name, boolean key, boolean persist, boolean reload, String dflt, String[] choices, ValueNormalizer normalizer)
	{
		add(new GroupSpec(name, Type.OPTION, key, persist, reload, dflt, choices, 0, -1, normalizer));
	}

	/** An option whose default is given as the index of its choice. */
	public void register(String name, boolean key, boolean persist, boolean reload, int dfltIndex, String[] choices, ValueNormalizer normalizer)
	{
		add(new GroupSpec(name, Type.OPTION, key, persist, reload, Short.valueOf((short)dfltIndex), choices, 0, -1, normalizer));
	}

	/**
	 * Adds a bundle of defaults; it takes precedence over the bundles loaded before.
	 */
	public void loadBundle(ResourceBundle bundle)
	{
		bundles.add(0, bundle);
		for (GroupSpec spec : new ArrayList<>(specs.values()))
			if (bundle.containsKey(spec.getName()))
				add(spec);
	}

	/**
	 * @return the definition of a name or short form, or null when none is registered
	 */
	public GroupSpec get(String name)
	{
		if (name == null)
			return null;
		GroupSpec spec = specs.get(name.toLowerCase());
		return spec != null ? spec : abbreviations.get(name.toLowerCase());
	}

	Collection<GroupSpec> specs()
	{
		return specs.values();
	}

	/**
	 * Parses a "name=value;..." string (a value may be wrapped in braces to hold ';') over the
	 * values of base, runs the normalizers, then checks the bounds of each value set and runs the
	 * normalizers' checks. Later pairs win; names that are not registered are kept as text.
	 */
	public ConnectionProperties resolve(JdbcDialect dialect, String options, ConnectionProperties base)
	{
		ConnectionProperties props = new ConnectionProperties(this, dialect);
		if (base != null)
			props.copyFrom(base);
		int start = 0;
		int length = options == null ? 0 : options.length();
		while (start < length)
		{
			int end = start;
			int depth = 0;
			while (end < length && (depth > 0 || options.charAt(end) != ';'))
			{
				char c = options.charAt(end++);
				depth += (c == '{') ? 1 : (c == '}' && depth > 0) ? -1 : 0;
			}
			String pair = options.substring(start, end);
			start = end + 1;
			int eq = pair.indexOf('=');
			if (eq <= 0 || pair.substring(0, eq).trim().isEmpty())
				continue;
			String value = pair.substring(eq + 1).trim();
			if (value.length() > 1 && value.charAt(0) == '{' && value.charAt(value.length() - 1) == '}')
				value = value.substring(1, value.length() - 1);
			props.set(pair.substring(0, eq).trim(), value);
		}
		for (GroupSpec spec : specs.values())
			if (spec.getNormalizer() != null)
				spec.getNormalizer().normalize(dialect, spec, props);
		for (GroupSpec spec : specs.values())
		{
			if (props.hasProperty(spec.getName()))
				spec.check(props.get(spec.getName()));
			if (spec.getNormalizer() != null)
				spec.getNormalizer().postProcess(dialect, spec, props);
		}
		props.setResolved();
		return props;
	}

	/**
	 * Gives the target the default of every property that has one; a caller applies them before
	 * the connection's own values.
	 */
	public void apply(ConnectionTarget target)
	{
		for (GroupSpec spec : specs.values())
			if (spec.getDefaultValue() != null)
				target.applySetting(spec.getName(), spec.format(spec.getDefaultValue()));
	}

	/**
	 * The value a connection has for the key, else the registered default.
	 *
	 * @param convertedKey true to answer the value in the form of its definition (the choice as
	 * registered, "true" for "yes", ...), false to answer it as given
	 */
	public String lookup(PropertyKey key, boolean convertedKey)
	{
		GroupSpec spec = get(key.name);
		if (spec == null || (key.value != null && !convertedKey))
			return key.value;
		return spec.format(key.value == null ? spec.getDefaultValue() : spec.parse(key.value));
	}
}
