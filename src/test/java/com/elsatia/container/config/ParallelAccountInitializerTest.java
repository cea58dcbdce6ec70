/*
 * Tests ParallelAccountInitializer through Recorder, a subclass that records every account it
 * finishes and the name of the thread that ran it, and fails for account names starting with
 * "bad". The cases are a batch whose failures stay within the budget, a single account, and a
 * batch whose failures reach the budget.
 */
package com.elsatia.container.config;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.junit.Test;

public class ParallelAccountInitializerTest {
    private static final Logger LOG = Logger.getLogger(ParallelAccountInitializerTest.class.getName());

    /** Records each account and the thread that initialised it; accounts named "bad*" fail. */
    private static final class Recorder extends ParallelAccountInitializer<String> {
        final Set<String> _done = ConcurrentHashMap.newKeySet();
        final Set<String> _threads = ConcurrentHashMap.newKeySet();

        /**
         * maxThreads and failurePercent go straight to the base class together with the test's
         * logger.
         */
        Recorder(int maxThreads, int failurePercent) {
            super(maxThreads, failurePercent, LOG);
        }

        @Override
        protected void initialize(String account) {
            // Throwing here counts the account as a failure; a failed account is never added to
            // _done.
            if (account.startsWith("bad")) {
                throw new IllegalArgumentException(account);
            }
            _done.add(account);
            _threads.add(Thread.currentThread().getName());
        }
    }

    @Test
    public void accountsInitializeInParallelWithinTheFailureBudget() {
        Recorder recorder = new Recorder(3, 50);
        // One of six accounts fails, about 17%, below the 50% budget, so initializeAll returns
        // normally and the other five are done.
        recorder.initializeAll(Arrays.asList("a1", "a2", "bad1", "a3", "a4", "a5"));
        assertEquals(new HashSet<>(Arrays.asList("a1", "a2", "a3", "a4", "a5")), recorder._done);
        // Every thread that ran an account has the background-task name checked here, so a batch
        // of several accounts never ran any of them on the test thread.
        assertTrue(recorder._threads.toString(), recorder._threads.stream().allMatch(t -> t.contains("AtomBackgroundTasks")));

        Recorder single = new Recorder(3, 50);
        single.initializeAll(Arrays.asList("only"));
        // A single account is run on the calling thread rather than on the background pool.
        assertEquals(new HashSet<>(Arrays.asList(Thread.currentThread().getName())), single._threads);
    }

    @Test
    public void initializationFailsOnceTheFailureBudgetIsUsed() {
        // With one thread, two of the four accounts fail, 50% of the list, and initializeAll
        // throws IllegalStateException whose message names the 50% threshold.
        String message = assertThrows(IllegalStateException.class,
            () -> new Recorder(1, 50).initializeAll(Arrays.asList("bad1", "a1", "bad2", "a2"))).getMessage();
        assertTrue(message, message.contains("exceeded the threshold of 50%"));
    }
}
