package com.elsatia.util.concurrent;

import java.util.logging.Logger;

/**
 * Base of a task that can be cancelled. The running task is marked with {@link #beginTask()} and
 * {@link #endTask()}, so that a cancellation that may interrupt reaches the thread running it.
 */
public abstract class BaseCancellable {

    private static final Logger LOG = Logger.getLogger(BaseCancellable.class.getPackage().getName());

    // synchronized on this
    private boolean _cancelled;
    // the thread running the task, synchronized on this
    private Thread _runner;

    /**
     * Cancels the task without a reason.
     *
     * @param mayInterruptIfRunning whether the thread running the task is interrupted
     * @return whether this call cancelled the task
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return cancel(mayInterruptIfRunning, null);
    }

    /**
     * Cancels the task. The reason, if any, is logged.
     *
     * @param mayInterruptIfRunning whether the thread running the task is interrupted
     * @param reason why the task is cancelled, or null
     * @return whether this call cancelled the task; false if it was already cancelled
     */
    public synchronized boolean cancel(boolean mayInterruptIfRunning, String reason) {
        if (_cancelled) {
            return false;
        }
        _cancelled = true;
        if (reason != null) {
            LOG.fine("Cancelled " + this + ": " + reason);
        }
        if (mayInterruptIfRunning && (_runner != null)) {
            _runner.interrupt();
        }
        return true;
    }

    /**
     * Returns whether the task was cancelled.
     *
     * @return whether the task was cancelled
     */
    public synchronized boolean isCancelled() {
        return _cancelled;
    }

    /**
     * Marks the current thread as running the task.
     */
    protected synchronized void beginTask() {
        _runner = Thread.currentThread();
    }

    /**
     * Marks the task as no longer running; a later cancellation interrupts no thread.
     */
    protected synchronized void endTask() {
        _runner = null;
    }
}
