package com.elsatia.container.util;

import java.util.concurrent.ExecutorService;

/**
 * A synchronous (non-polling) executor service. The primary benefit over the standard executor service is the ability
 * to submit tasks that are guaranteed to execute serially with other 'related' tasks (see {@link #executeTask(Task)}).
 */
public interface SyncExecutorService extends ExecutorService {

	/**
	 * Returns the current cumulative number of incomplete messages submitted to the executor service.
	 * 
	 * @return the current cumulative number of incomplete messages submitted to the executor service
	 */
	int getMessageCount();

	/**
	 * Sends a task to the executor to be executed when the belonging thread(bucket) is free.
	 * 
	 * @param task the task to execute
	 * @throws java.util.concurrent.RejectedExecutionException if the task cannot be scheduled for execution
	 */
	void executeTask(Task task);

	/**
	 * A task context represents the serial context that a task is executing.
	 */
	interface Context {

		/**
		 * Returns whether the context has encountered a synchronous error.
		 * 
		 * @return whether the context has encountered a synchronous error
		 */
		boolean getHasSyncError();

		/**
		 * Sets whether the context has encountered a synchronous error.
		 * 
		 * @param hasSyncErrors whether the context has encountered a synchronous error
		 */
		void setHasSyncError(boolean hasSyncErrors);

		/**
		 * Returns the executor services that this context belongs to.
		 * 
		 * @return the executor services that this context belongs to
		 */
		SyncExecutorService getExecutor();
	}

	/**
	 * A task represents a single executable unit.
	 */
	interface Task {

		/**
		 * Get an arbitrary string identifying the channel that the task is associated with. Implementing classes can
		 * provide non-null values in order to ensure that tasks are executed serially.
		 * 
		 * @return an arbitrary string identifying the channel that the task is associated with
		 */
		String getChannel();

		/**
		 * Executes the task.
		 * 
		 * @param context the context for the thread that is executing the task
		 */
		void run(Context context);
	}
}
