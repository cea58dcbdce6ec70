/*
 * Wraps a SyncExecutorService.Task so callers can wait for it through the Future interface: run
 * executes the delegate, then opens a one-count latch that isDone and both get methods watch. The
 * get methods only ever return null once the latch opens. If the run's context reports a sync
 * error, the latch stays closed and waiters keep blocking.
 */
package com.elsatia.container.util;

import com.elsatia.util.concurrent.BaseCancellable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Adapter that wraps the input task obeying {@link Future} contract.
 */
public class SyncTaskFuture
        extends BaseCancellable
        implements SyncExecutorService.Task, Future<Object> {

    private final CountDownLatch _latch = new CountDownLatch(1);
    private final SyncExecutorService.Task _task;

    public SyncTaskFuture(SyncExecutorService.Task task) {
        _task = task;
    }

    public SyncExecutorService.Task getDelegate() {
        return _task;
    }

    @Override
    public String getChannel() {
        return _task.getChannel();
    }

    @Override
    public boolean isDone() {
        return _latch.getCount() == 0;
    }

    @Override
    public Object get()
            throws InterruptedException {
        _latch.await();
        return null;
    }

    @Override
    public Object get(long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException {
        if (!_latch.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return null;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning, String reason) {
        // Reports true whenever the task has not finished yet, even if the base cancellation
        // returned false.
        return super.cancel(mayInterruptIfRunning, reason) || !isDone();
    }

    @Override
    public void run(SyncExecutorService.Context msgContext) {
        beginTask();
        try {
            if (isCancelled()) {
                // A cancelled task still runs, but the delegate sees the current thread's
                // interrupt flag set.
                Thread.currentThread().interrupt();
            }
            _task.run(msgContext);
        } finally {
            endTask();
            // A null context counts as having no sync error.
            if (msgContext == null || !msgContext.getHasSyncError()) {
                _latch.countDown();
            }
        }
    }
}
