package dratalix.autorestphoenix.api;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A request URL kept as its base (the text before '?'), an ordered list of query parameters and
 * an optional fragment. toString encodes each added name and value; literal values and the
 * parameters read from the given URL are written as they are. While the buffer is mutable,
 * addParam replaces a parameter of the same name instead of adding a second one.
 */
public class ParamBuffer {
	private final String base;
	private final String fragment;
	/** Entries {name, value, "L" when written as is, else null}; value null writes only the name. */
	private final List<String[]> params = new ArrayList<String[]>();
	private boolean mutable;
	private static final String HEX = "0123456789ABCDEF";

	public ParamBuffer(CharSequence url) {
		String text = url.toString();
		int hash = text.indexOf('#');
		fragment = hash == -1 ? null : text.substring(hash + 1);
		if (hash != -1)
			text = text.substring(0, hash);
		int q = text.indexOf('?');
		base = q == -1 ? text : text.substring(0, q);
		if (q != -1) {
			for (String pair : text.substring(q + 1).split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				params.add(new String[] { eq == -1 ? pair : pair.substring(0, eq), eq == -1 ? null : pair.substring(eq + 1), "L" });
			}
		}
	}

	public ParamBuffer(URI uri) {
		this(uri.toString());
	}

	public ParamBuffer(ParamBuffer other) {
		base = other.base;
		fragment = other.fragment;
		mutable = other.mutable;
		for (String[] p : other.params)
			params.add(p.clone());
	}

	@Override
	public ParamBuffer clone() {
		return new ParamBuffer(this);
	}

	public void setMutable(boolean mutable) {
		this.mutable = mutable;
	}

	/**
	 * Sets the parameter to one value, in the place of its first occurrence; null removes it.
	 */
	public void put(String name, String value) {
		set(name, value, null);
	}

	/**
	 * Like put, but the value is written without encoding (a ready list or expression).
	 */
	public void setLiteral(String name, String value) {
		set(name, value, "L");
	}

	/**
	 * Appends the parameter; a mutable buffer replaces an existing one of the same name.
	 */
	public void addParam(String name, String value) {
		if (mutable)
			put(name, value);
		else
			params.add(new String[] { name, value, null });
	}

	/**
	 * @return the first value of the parameter, or null when it is absent
	 */
	public String get(String name) {
		for (String[] p : params)
			if (p[0].equals(name))
				return p[1];
		return null;
	}

	public URI build() {
		return URI.create(toString());
	}

	private void set(String name, String value, String literal) {
		boolean placed = false;
		for (Iterator<String[]> it = params.iterator(); it.hasNext();) {
			String[] p = it.next();
			if (!p[0].equals(name))
				continue;
			if (placed || value == null) {
				it.remove();
			} else {
				p[1] = value;
				p[2] = literal;
				placed = true;
			}
		}
		if (!placed && value != null)
			params.add(new String[] { name, value, literal });
	}

	/**
	 * Percent-encodes (as UTF-8) what a query name or value may not hold as it is, the ampersand,
	 * "=", "+" and "#" included; existing %XX escapes stay, so text taken from an encoded URL is
	 * not encoded twice. For example "a b" gives "a%20b" and "50%" gives "50%25".
	 */
	private static String encode(String s, boolean literal) {
		if (literal)
			return s;
		StringBuilder sb = new StringBuilder();
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			boolean escape = c == '%' && i + 2 < bytes.length && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
			if (escape || (c > ' ' && c < 127 && "\"<>\\^`{|}&=+#%".indexOf(c) == -1))
				sb.append((char) c);
			else
				sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(base);
		char sep = '?';
		for (String[] p : params) {
			sb.append(sep).append(encode(p[0], p[2] != null));
			if (p[1] != null)
				sb.append('=').append(encode(p[1], p[2] != null));
			sep = '&';
		}
		if (fragment != null)
			sb.append('#').append(fragment);
		return sb.toString();
	}
}
