/*
 * A list whose contents load on first use: every method overridden here calls getInternal, which
 * runs initialize while the internal list is still null, then forwards to that list. The base
 * initialize does nothing, so a subclass must assign internal there, or the first forwarded call
 * throws NullPointerException. The inherited ArrayList storage is not used by these methods; all
 * contents live in internal.
 */
package org.welvavio.compatibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class SQLiteDAOLazyCollection<T> extends ArrayList<T> implements List<T>, Set<T> {

	/**
	 * Stays null until initialize fills it; being protected, a subclass can also assign it
	 * directly and skip loading.
	 */
	protected List<T> internal = null;

	// loads the backing list on first access
	private List<T> getInternal() {
		// If initialize leaves internal null, it runs again on the next call.
		if(this.internal == null) initialize();
		return this.internal;
	}
	
	public int size() {
		return getInternal().size();
	}

	public boolean isEmpty() {
		return getInternal().isEmpty();
	}

	public boolean contains(Object o) {
		return getInternal().contains(o);
	}

	public Iterator<T> iterator() {
		return getInternal().iterator();
	}

	public Object[] toArray() {
		return getInternal().toArray();
	}

	public <T> T[] toArray(T[] a) {
		return getInternal().toArray(a);
	}
	
	public boolean add(T e) {
		return getInternal().add(e);
	}

	public boolean remove(Object o) {
		return getInternal().remove(o);
	}

	public boolean containsAll(Collection c) {
		return getInternal().containsAll(c);
	}

	public boolean addAll(Collection c) {
		return getInternal().addAll(c);
	}

	public boolean addAll(int index, Collection c) {
		return getInternal().addAll(index, c);
	}

	public boolean removeAll(Collection c) {
		return getInternal().removeAll(c);
	}

	public boolean retainAll(Collection c) {
		return getInternal().retainAll(c);
	}

	public void clear() {
		getInternal().clear();
	}

	public T get(int index) {
		return getInternal().get(index);
	}

	public T set(int index, T element) {
		return getInternal().set(index, element);
	}

	public void add(int index, T element) {
		getInternal().add(index, element);
	}

	public T remove(int index) {
		return getInternal().remove(index);
	}

	public int indexOf(Object o) {
		return getInternal().indexOf(o);
	}

	public int lastIndexOf(Object o) {
		return getInternal().lastIndexOf(o);
	}

	public ListIterator<T> listIterator() {
		return getInternal().listIterator();
	}

	public ListIterator<T> listIterator(int index) {
		return getInternal().listIterator(index);
	}

	/**
	 * The returned view is backed by the internal list, so changes through it change this
	 * collection.
	 */
	public List<T> subList(int fromIndex, int toIndex) {
		return getInternal().subList(fromIndex, toIndex);
	}

	public void forEach(Consumer<? super T> action) {
		getInternal().forEach(action);
	}

	public Spliterator<T> spliterator() {
		return getInternal().spliterator();
	}

	public boolean removeIf(Predicate<? super T> filter) {
		return getInternal().removeIf(filter);
	}

	public void sort(Comparator<? super T> c) {
		getInternal().sort(c);
	}

	/**
	 * The identity check lets a comparison with itself skip loading; otherwise equality is that of
	 * the loaded list.
	 */
	public boolean equals(Object o) {
		return o == this || getInternal().equals(o);
	}

	/**
	 * Hashes the loaded list so the result stays consistent with equals.
	 */
	public int hashCode() {
		return getInternal().hashCode();
	}

	/**
	 * Subclasses load the contents here and assign them to internal.
	 */
	protected void initialize() {}
	
}
