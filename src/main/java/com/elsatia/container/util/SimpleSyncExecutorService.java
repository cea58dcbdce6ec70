package com.elsatia.container.util;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link SyncExecutorService} that runs each task on a thread pool as soon as a thread is free, with no ordering
 * between tasks of a channel, and counts the tasks that have not finished. Plain runnables are run as tasks without
 * a channel.
 */
public class SimpleSyncExecutorService extends AbstractExecutorService implements SyncExecutorService {

    private final ExecutorService _executor;
    private final AtomicInteger _messageCount = new AtomicInteger();

    /**
     * Constructs a new instance running its tasks on the given pool.
     *
     * @param executor the thread pool; it is shut down with this service
     */
    public SimpleSyncExecutorService(ExecutorService executor) {
        _executor = executor;
    }

    /**
     * Returns the thread pool that runs the tasks.
     *
     * @return the thread pool
     */
    protected ExecutorService getExecutor() {
        return _executor;
    }

    /**
     * Counts one more task that has not finished.
     */
    protected void incrementMessageCount() {
        _messageCount.incrementAndGet();
    }

    /**
     * Counts one task less that has not finished.
     */
    protected void decrementMessageCount() {
        _messageCount.decrementAndGet();
    }

    @Override
    public int getMessageCount() {
        return _messageCount.get();
    }

    @Override
    public void executeTask(Task task) {
        incrementMessageCount();
        try {
            _executor.execute(new TaskRunner(task));
        } catch (RejectedExecutionException e) {
            decrementMessageCount();
            throw e;
        }
    }

    @Override
    public void execute(final Runnable command) {
        executeTask(new Task() {
            @Override
            public String getChannel() {
                return null;
            }

            @Override
            public void run(Context context) {
                command.run();
            }
        });
    }

    @Override
    public void shutdown() {
        _executor.shutdown();
    }

    /**
     * Shuts the pool down at once and returns the runnables it had not started, as they were passed to it. The
     * tasks among them no longer count as messages.
     *
     * @return the runnables that never started
     */
    @Override
    public List<Runnable> shutdownNow() {
        List<Runnable> queued = _executor.shutdownNow();
        for (Runnable runnable : queued) {
            if (runnable instanceof TaskRunner) {
                decrementMessageCount();
            }
        }
        return queued;
    }

    @Override
    public boolean isShutdown() {
        return _executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return _executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return _executor.awaitTermination(timeout, unit);
    }

    // runs one task on the pool, which is also the task's context
    private final class TaskRunner implements Runnable, Context {

        private final Task _task;
        private volatile boolean _hasSyncError;

        private TaskRunner(Task task) {
            _task = task;
        }

        @Override
        public void run() {
            try {
                _task.run(this);
            } finally {
                decrementMessageCount();
            }
        }

        @Override
        public boolean getHasSyncError() {
            return _hasSyncError;
        }

        @Override
        public void setHasSyncError(boolean hasSyncError) {
            _hasSyncError = hasSyncError;
        }

        @Override
        public SyncExecutorService getExecutor() {
            return SimpleSyncExecutorService.this;
        }
    }
}
