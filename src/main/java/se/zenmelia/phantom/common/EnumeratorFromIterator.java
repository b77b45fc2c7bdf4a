package se.zenmelia.phantom.common;

import java.util.Enumeration;
import java.util.Iterator;

/** Wraps an iterator into an enumerator. */
public class EnumeratorFromIterator<T> implements Enumeration<T> {

	/** The iterator that is converted to an enumerator. */
	private final Iterator<T> iterator;

	/** Wraps the iterator into an enumerator. */
	public static Enumeration<?> createEnumerator(Iterator<?> iterator) {
		return new EnumeratorFromIterator<>(iterator);
	}

	public EnumeratorFromIterator(Iterator<T> iterator) {
		this.iterator = iterator;
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public T nextElement() {
		return iterator.next();
	}
}
