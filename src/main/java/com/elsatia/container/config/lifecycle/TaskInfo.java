package com.elsatia.container.config.lifecycle;

/**
 * Information about running or scheduled tasks handled by the container.
 */
public interface TaskInfo {

    /**
     * @return the name of the task.
     */
    public String getName();

    /**
     *
     * @return the start time of the task (similar to {@link System#currentTimeMillis()}).
     */
    public long getStartTime();
}
