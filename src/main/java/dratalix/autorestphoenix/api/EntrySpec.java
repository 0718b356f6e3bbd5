package dratalix.autorestphoenix.api;

import java.util.Locale;

/**
 * Names under which dialects are registered and looked up.
 */
public final class EntrySpec {

	private EntrySpec() {
	}

	/**
	 * The canonical form of a dialect name: trimmed and lower case, so that "AutoREST" and
	 * " autorest" are one name. Null stays null.
	 */
	public static String canonicalize(String name) {
		return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
	}
}
