/*
 * Wraps a collection behind a read-only Collection view. size, contains, containsAll, toArray and
 * iteration are forwarded to the wrapped collection, while add, remove, addAll, retainAll,
 * removeAll and clear always throw UnsupportedOperationException.
 */
package dratalix.autorestphoenix.api.core;

import java.util.Collection;
import java.util.Iterator;

/**
 * Read calls go to the wrapped collection, while add, remove and the bulk changes throw
 * UnsupportedOperationException.
 */
public class ImmutableCollection<E> implements Collection<E> {

	/**
	 * Held by reference, not copied, so changes made through the original collection show up in
	 * this view.
	 */
	private final Collection<E> delegate;

	public ImmutableCollection(Collection<E> delegate) {
		this.delegate = delegate;
	}

	@Override
	public int size() {
		return this.delegate.size();
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return delegate.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		// The delegate's iterator is returned as it is, so its remove behaves however the wrapped
		// collection's iterator does.
		return delegate.iterator();
	}

	@Override
	public Object[] toArray() {
		return delegate.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return delegate.toArray(a);
	}

	@Override
	public boolean add(E e) {
		throw new UnsupportedOperationException("ImmutableSet.add(E e)");
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException("ImmutableSet.remove(Object o)");
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return delegate.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException("ImmutableSet.addAll(Collection<? extends E> c)");
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("ImmutableSet.retainAll(Collection<?> c)");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("ImmutableSet.removeAll(Collection<?> c)");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("ImmutableSet.clear()");
	}

}
