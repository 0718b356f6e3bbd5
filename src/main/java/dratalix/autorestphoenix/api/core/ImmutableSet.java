package dratalix.autorestphoenix.api.core;

import java.util.Set;

/**
 * Wraps a set making it immutable, only exposes methods to get things out!
 *
 * @param <E>
 *            element type
 */
public class ImmutableSet<E> extends ImmutableCollection<E> {

	/**
	 * Uniqueness comes from the wrapped set; nothing is copied.
	 */
	public ImmutableSet(Set<E> delegate) {
		super(delegate);
	}

}
