package com.elsatia.execution;

import java.util.concurrent.Callable;

/**
 * Keeps track of the execution task that runs on each thread.
 */
public final class ExecutionManager {

    private static final ThreadLocal<ExecutionTask> CURRENT = new ThreadLocal<>();

    private ExecutionManager() {}

    /**
     * @return the execution task running on the calling thread, or null when none runs
     */
    public static ExecutionTask getCurrent() {
        return CURRENT.get();
    }

    /**
     * Runs the work on the calling thread with the task as the current one. The previous task, if any, is
     * current again afterwards.
     */
    public static <T> T execute(ExecutionTask task, Callable<T> work) throws Exception {
        ExecutionTask previous = CURRENT.get();
        CURRENT.set(task);
        try {
            return work.call();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
