/*
 * Runs a subclass-supplied initialize step over a set of accounts, using background tasks when
 * there is more than one account. Workers take accounts from a shared queue and count failures
 * against a threshold computed from a percentage. Volatile flags tell all workers to stop early.
 * The calling thread waits for the futures, cancels the rest once a failure flag is set, and then
 * throws if the threshold was reached, a worker failed, or accounts were left in the queue.
 */
package com.elsatia.container.config;

import com.elsatia.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Initializes accounts using parallel threads.
 */
public abstract class ParallelAccountInitializer<A> {   

    private final int _maxThreads;
    private final int _failurePercent;
    private final Logger _logger;
    /**
     * Changed only inside the synchronized block in handleAccountFailure. It is reset at the start
     * of each initializeAll call, before any task starts.
     */
    private int _failureCount;
    private int _failureThreshold;
    /**
     * Volatile because workers set these flags and other workers read them between accounts
     * without holding a lock.
     */
    private volatile boolean _failureCountExceedThreshold;
    private volatile boolean _workerFailed;

    public ParallelAccountInitializer(int maxThreads, int failurePercent, Logger logger) {
        _maxThreads = maxThreads;
        _failurePercent = failurePercent;
        _logger = logger;
    }

    private boolean initFailed() {
        return _failureCountExceedThreshold || _workerFailed;
    }
    
    public void initializeAll(Iterable<A> accounts) {
        final BlockingQueue<A> accountQueue = new LinkedBlockingQueue<A>();
        CollectionUtil.addAll(accounts, accountQueue);
        
        final int numAccounts = accountQueue.size();
        _failureCountExceedThreshold = false;
        _failureCount = 0;
        // For example, 10 percent of 25 accounts gives ceil(2.5) = 3. With 0 percent the threshold
        // is 0, so the first failure reaches it.
        _failureThreshold = (int) Math.ceil((_failurePercent / 100.0) * numAccounts);
        _workerFailed = false;
        
        // A single account runs on the caller's thread. Its exception propagates directly and is
        // not counted against the threshold.
        if (numAccounts == 1) {
            initialize(accountQueue.poll());
        } else if (numAccounts > 1) {
            // Starts no more tasks than there are accounts. Every task shares the same queue and
            // Callable.
            int numTasks = Math.min(_maxThreads, numAccounts);
            List<Future<?>> futures = new ArrayList<Future<?>>(numTasks);
            Callable<?> c = new Callable<Object>() {
                public Object call() {
                    A account = null;
                    // Each worker stops when the queue is empty or when any failure flag has been
                    // set by itself or another worker.
                    while (((account = accountQueue.poll()) != null) && !initFailed()) {
                        try {
                            initialize(account);
                        } catch (Exception e) {
                            handleAccountFailure(account, e);
                        }
                    }
                    return null;
                }
            };
            
            for (int i = 0; i < numTasks; ++i) {
                futures.add(ContainerUtil.executeBackgroundTask(c));
            }
            
            boolean wasInterrupted = false;
            // Futures are waited on in the order they were started. Once a failure is seen, the
            // remaining futures are cancelled with interruption instead of being awaited.
            for (Future<?> f : futures) {
                if (!initFailed()) {
                    try {
                        f.get();
                    } catch (Exception e) {
                        if (e instanceof InterruptedException) {
                            wasInterrupted = true;
                        }
                        _logger.log(Level.SEVERE, "Failed " + this, e);
                        _workerFailed = true;
                    }
                } else {
                    f.cancel(true);
                }
            }
            // Restores the interrupt status after the waiting is over, so callers can still see
            // that the thread was interrupted.
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
            // Checks are ordered: the threshold breach is reported first, then a worker failure,
            // then unprocessed accounts.
            if (_failureCountExceedThreshold) {
                throw new IllegalStateException(
                        "Number of accounts failing to initialize exceeded the threshold of " + _failurePercent
                                + "%.  Aborting the operation.");
            } else if (_workerFailed) {
                throw new IllegalStateException("Worker failed initializing accounts.  Aborting the operation.");
            } else if (!accountQueue.isEmpty()) {
                int numLeftover = accountQueue.size();
                throw new IllegalStateException(
                        "Failed before initializing " + numLeftover + " of " + numAccounts
                                + " accounts.  Aborting the operation.");
            }
        }
    }

    protected abstract void initialize(A account);    
    
    private void handleAccountFailure(A account, Exception e) {
        // The lock keeps concurrent increments from being lost. The flag it sets is volatile, so
        // other workers see it.
        synchronized (this) {
            ++_failureCount;
            if (_failureCount >= _failureThreshold) {
                _failureCountExceedThreshold = true;
            }
        }
        _logger.log(Level.WARNING, "Failed " + this + " for " + account, e);
    }
}
