package com.elsatia.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

    /** Decides whether an element is accepted. */
    public interface Filter<T> {
        boolean accept(T element);
    }

    /** Maps an input to an output. */
    public interface Function<I, O> {
        O apply(I input);
    }

    private CollectionUtil() {
    }

    public static <T> boolean isEmpty(T[] array) {
        return (array == null) || (array.length == 0);
    }

    public static boolean isEmpty(Collection<?> c) {
        return (c == null) || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return (m == null) || m.isEmpty();
    }

    /**
     * Sets the reference if it is null.
     * @return the value held after the call: the given value if it was set, else the existing one
     */
    public static <T> T putIfAbsent(AtomicReference<T> ref, T value) {
        return ref.compareAndSet(null, value) ? value : ref.get();
    }

    /**
     * Puts the value if the key is absent.
     * @return the value now in the map: the given value if it was inserted, else the existing one
     */
    public static <K, V> V putIfAbsent(ConcurrentMap<K, V> map, K key, V value) {
        V existing = map.putIfAbsent(key, value);
        return (existing != null) ? existing : value;
    }

    /** Adds every element of source to target. @return target */
    public static <T, C extends Collection<? super T>> C addAll(Iterable<? extends T> source, C target) {
        for (T element : source) {
            target.add(element);
        }
        return target;
    }

    public static <K, V> Map.Entry<K, V> newImmutableEntry(K key, V value) {
        return new AbstractMap.SimpleImmutableEntry<K, V>(key, value);
    }

    /** @return a lazy view of the elements the filter accepts */
    public static <T> Iterable<T> filter(final Iterable<T> source, final Filter<? super T> filter) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new FilterIterator<T>(source.iterator(), filter);
            }
        };
    }

    /** @return a lazy view of the elements which are instances of the class */
    @SuppressWarnings("unchecked")
    public static <T> Iterable<T> filter(Iterable<?> source, final Class<T> clazz) {
        Iterable<Object> objects = (Iterable<Object>) source;
        return (Iterable<T>) filter(objects, new Filter<Object>() {
            @Override
            public boolean accept(Object element) {
                return clazz.isInstance(element);
            }
        });
    }

    /** @return a lazy view of the source with the function applied to each element (no copy) */
    public static <I, O> Iterable<O> apply(final Iterable<I> source, final Function<? super I, ? extends O> function) {
        return new Iterable<O>() {
            @Override
            public Iterator<O> iterator() {
                final Iterator<I> iter = source.iterator();
                return new Iterator<O>() {
                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public O next() {
                        return function.apply(iter.next());
                    }
                };
            }
        };
    }

    private static final class FilterIterator<T> implements Iterator<T> {
        private final Iterator<T> _source;
        private final Filter<? super T> _filter;
        private T _next;
        private boolean _hasNext;

        FilterIterator(Iterator<T> source, Filter<? super T> filter) {
            _source = source;
            _filter = filter;
        }

        @Override
        public boolean hasNext() {
            while (!_hasNext && _source.hasNext()) {
                T element = _source.next();
                if (_filter.accept(element)) {
                    _next = element;
                    _hasNext = true;
                }
            }
            return _hasNext;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            _hasNext = false;
            T element = _next;
            _next = null;
            return element;
        }
    }
}
