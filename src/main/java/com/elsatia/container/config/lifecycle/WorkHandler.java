package com.elsatia.container.config.lifecycle;

import com.elsatia.container.config.ContainerStatus;

import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * A handler for container lifecycle events related to pausing/resuming
 * container-managed work.
 */
public interface WorkHandler extends LifecycleHandler {

    /**
     * @return the current status that should be reported to outside
     * parties for management pages etc, or null to indicate no status.
     */
    public ContainerStatus getStatus();

    /**
     * @return the type of work managed by this handler.
     */
    public TaskType getTaskType();

    /**
     * Purge information about any locally cancelled tasks from the local
     * runtime.
     */
    public void purgeLocalCancelledTasks();

    /**
     * @return (never null) info on any locally running tasks currently, if any.
     */
    public List<? extends TaskInfo> getLocalTasks();

    /**
     * Wait up to given ms for the local runtime to be idle.
     */
    public void waitForLocalIdle(long ms) throws InterruptedException, TimeoutException;

    /**
     * Stop the runtime.
     */
    public void stop();

    /**
     * Types of work that can be managed.
     */
    public static enum TaskType {
        /**
         * Each handler reports one of these from getTaskType. Renaming or reordering a constant
         * changes its name() and ordinal() as seen by anything that stores or prints them.
         */
        LOCAL, REMOTE
    }
}
