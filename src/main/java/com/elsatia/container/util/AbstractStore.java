package com.elsatia.container.util;

import com.elsatia.util.CollectionUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Container utility for creating a store of elements that need to be initialized in some way. This
 * store guarantees that only one instance of a particular VALUE element will be stored per KEY
 * by a call to {@link #getOrCreate(Object)}. Once the created element has been stored,
 * {@link #initialize(Object)} will be called for it.
 * 
 * Stores also provide access to a variety of state finding operations.
 * 
 * @param <K> the type of unique identifier for each VALUE used to efficiently find them in the
 *        store
 * @param <E> the type of element which may be used to "find" an associated VALUE (in the store),
 *        or create such a value
 * @param <V> the type of value stored for each unique KEY
 */
public abstract class AbstractStore<K, E, V> implements Iterable<Map.Entry<K, V>> {

    /**
     * ConcurrentHashMap lets lookups and inserts from many threads run without locking. It rejects
     * null keys, so getKey must never return null.
     */
    private final ConcurrentMap<K, V> _store = new ConcurrentHashMap<K, V>();
    
    /**
     * Gets a V using the given parameter, or creates/initializes one if none exists.
     * 
     * @param param an E used both to create a new element, if necessary, and to find an existing one
     * (e.g., it may be used to create a unique key to search for the element).
     * @return the associated V in the store, or null if none existed and none could be created
     */
    public V getOrCreate(E param) {
        K key = getKey(param);
        // Fast path. When a value is already stored it is returned and create is never called, so
        // create runs only on a miss.
        V result = _store.get(key);
        if (result != null) {
            return result;
        }
        // Several threads can miss at once and each call create for the same key. Only one of
        // those elements ends up being returned by every caller.
        result = create(param);
        // A null from create is handed back and nothing is stored, so a later call for the same
        // key tries to create again.
        if (result == null) {
            return result;
        }
        V stored = CollectionUtil.putIfAbsent(_store, key, result);
        // only the caller whose element was actually stored initializes it
        if (stored == result) {
            // This runs after the element is already visible in the map. Concurrent getOrCreate or
            // getIfPresent calls may therefore receive it before initialize has finished.
            initialize(stored);
        }
        return stored;
    }
    
    /**
     * Hook for initialization of an element, which is only invoked once in the lifetime
     * of an element.
     * 
     * This method does nothing by default.
     * 
     * @param element the element to initialize -- it has already been added to the store.
     */
    protected void initialize(V element) {}

    /**
     * Gets an element from the store if one is present, or null otherwise.
     * 
     * @param param the parameter required to identify the desired element
     * @return the element represented by the parameter (as associated in the store), or null if none
     * exists.
     */
    public V getIfPresent(E param) {
        // Never creates anything; a miss yields null.
        return _store.get(getKey(param));
    }
    
    /**
     * Clears the collection of all elements.
     */
    public void clear() {
        _store.clear();
    }

    /**
     * Removes the given element from the collection, if present.
     * 
     * @param param the parameter required to identify the desired element
     * @return the removed element, if any, or null if nothing was removed
     */
    public V remove(E param) {
        // After removal, the next getOrCreate for the key creates and initializes a fresh element.
        return _store.remove(getKey(param));
    }
    
    /**
     * Iterates over the entire contents of the store.
     * 
     * This iterator is a Map.Entry<K, V>, which exposes the fact that each key gets a unique
     * value (see class javadoc).
     *
     * @return an iterator over the entire store.
     */
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // The iterator is weakly consistent and does not fail on concurrent changes. Its remove
        // deletes from the store.
        return _store.entrySet().iterator();
    }
    
    /**
     * @return the raw collection of values. Modifying this collection (e.g., calling it's iterator
     * and removing elements) will result in modification of this store. Direct modification may
     * lead to unexpected results.
     */
    public Collection<V> getValues() {
        // This is a live view backed by the map, not a snapshot.
        return _store.values();
    }

    /**
     * @return the raw collection of keys. Modifying this collection (e.g., calling it's iterator
     * and removing elements) will result in modification of this store. Direct modification may
     * lead to unexpected results.
     */
    public Set<K> getKeys() {
        return _store.keySet();
    }


    /**
     * A store which uses a unique key directly.
     *
     * @param <K> the type of unique identifier for each VALUE used to efficiently find them in the
     *        store
     * @param <V> the type of value stored for each unique KEY
     */
    public static abstract class Direct<K, V> extends AbstractStore<K, K, V> {

        @Override
        protected K getKey(K search) {
            // The lookup parameter is itself the key.
            return search;
        }
    }

    /**
     * @param param the param from which this store might identify or create a specific VALUE.
     * @return the KEY under which the element represented by the given parameter is stored.
     */
    protected abstract K getKey(E param);
    
    /**
     * Creates (without initializing), but does not add, a new element represented by the given param.
     * Multiple threads may be competing to create a version of this object.
     *
     * @param param the param by which the new element should be created.
     * @return the new element, not yet initialized. If the element cannot be created, null may be
     * returned (no checked exceptions are allowed).
     */
    protected abstract V create(E param);
}
