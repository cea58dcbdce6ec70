/*
 * Checks AbstractStore.Direct's create-once rule. Under 200 getOrCreate calls racing on 8 threads,
 * every caller gets the same value for a key and initialize runs once. A null from create is
 * neither stored nor initialized, and after remove the next getOrCreate creates and initializes a
 * new value.
 */
package com.elsatia.container.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class AbstractStoreCreateOnceTest {

    // creates a fresh object per call, except for "none"; records each initialisation
    private static final class Store extends AbstractStore.Direct<String, Object> {
        /**
         * Synchronized because initialize may be called from any pool thread.
         */
        final List<Object> _initialized = Collections.synchronizedList(new ArrayList<Object>());

        @Override
        protected Object create(String key) {
            // "none" makes create return null, the case where nothing may be stored.
            return "none".equals(key) ? null : new Object();
        }

        @Override
        protected void initialize(Object element) {
            _initialized.add(element);
        }
    }

    @Test
    public void testOneValuePerKeyInitialisedOnceUnderRacingThreads() throws Exception {
        final Store store = new Store();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<Object>> results = new ArrayList<>();
            for (int i = 0; i < 200; i++) {
                results.add(pool.submit(new Callable<Object>() {
                    @Override
                    public Object call() {
                        return store.getOrCreate("k");
                    }
                }));
            }
            Object value = store.getIfPresent("k");
            for (Future<Object> f : results) {
                assertSame(value, f.get());
            }
            // Exactly one initialize call was made, and it was with the stored value.
            assertEquals(Collections.singletonList(value), store._initialized);
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void testNullCreateIsNotStoredAndRemoveAllowsFreshCreate() {
        Store store = new Store();
        assertNull(store.getOrCreate("none"));
        assertNull(store.getIfPresent("none"));
        assertEquals(0, store.getKeys().size());
        Object first = store.getOrCreate("k");
        // remove hands back the value it took out, the one created first.
        assertSame(first, store.remove("k"));
        Object second = store.getOrCreate("k");
        // Only "k" was initialized, twice: once before and once after the remove. The null from
        // "none" was never passed to initialize.
        assertEquals(2, store._initialized.size());
        assertSame(second, store._initialized.get(1));
    }
}
