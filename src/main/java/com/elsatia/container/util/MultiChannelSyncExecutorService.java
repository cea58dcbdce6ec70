package com.elsatia.container.util;

import com.elsatia.util.ExecutorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * An executor service that executes 'bucketed' tasks concurrently, guaranteeing that all tasks in a bucket are executed
 * serially. Tasks without a channel are executed only while no other bucket is running.
 */
public class MultiChannelSyncExecutorService extends SimpleSyncExecutorService {
	/**
	 * One bucket is shared by all tasks without a channel. It is only started while no other
	 * bucket is running.
	 */
	private final TaskBucket _containerBucket = new ContainerTaskBucket();
	// synchronized on this
	private final Map<String, TaskBucket> _channelBuckets = new HashMap<>();
	// synchronized on this
	private final List<Task> _pendingTasks = new ArrayList<>();
	// synchronized on this
	private int _runningBucketCount;
	// synchronized on this
	private boolean _queueNewTasks;
	// synchronized on this
	private boolean _shutdown;

	/**
	 * Constructs a new instance with the specified thread pool.
	 * 
	 * @param maxThreads
	 *            the maximum threads for the pool
	 * @param tpoolName
	 *            the name template for created threads
	 */
	public MultiChannelSyncExecutorService(int maxThreads, String tpoolName) {
		this(maxThreads, tpoolName, false);
	}

	/**
	 * Constructs a new instance with the specified thread pool.
	 * 
	 * @param maxThreads
	 *            the maximum threads for the pool
	 * @param tpoolName
	 *            the name template for created threads
	 * @param daemon
	 *            whether the created threads are daemon threads
	 */
	public MultiChannelSyncExecutorService(int maxThreads, String tpoolName, boolean daemon) {
		super(ExecutorUtil.newVariableThreadPool(maxThreads, ExecutorUtil.customThreadFactory(tpoolName, daemon,
				Thread.NORM_PRIORITY)));
	}

	@Override
	public synchronized void executeTask(Task task) {
		if (_shutdown) {
			throw new RejectedExecutionException();
		}
		incrementMessageCount();
		// Once a channel-less task is waiting or running, every new task is parked, including
		// channel tasks. This gives the container task exclusive use of the pool.
		if (_queueNewTasks) {
			// currently postponing new tasks until the pending container work completes
			_pendingTasks.add(task);
		} else {
			// The position only matters if the task gets parked. Passing the list size appends it
			// after earlier pending tasks.
			executeTask(task, _pendingTasks.size());
		}
	}

	@Override
	public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		long waitTime = unit.toMillis(timeout);
		long start = System.currentTimeMillis();
		long end;
		// wait() releases the monitor so buckets can finish, and tryTerminate() wakes this loop
		// with notifyAll(). Elapsed time is subtracted on every wakeup so spurious wakeups do not
		// extend the total wait.
		while (((_runningBucketCount > 0) || (!_pendingTasks.isEmpty())) && (waitTime > 0)) {
			wait(waitTime);
			end = System.currentTimeMillis();
			waitTime -= (end - start);
			start = end;
		}
		return isTerminated();
	}

	@Override
	public synchronized void shutdown() {
		_shutdown = true;
		tryTerminate();
	}

	@Override
	public synchronized List<Runnable> shutdownNow() {
		_shutdown = true;
		// Each runnable returned was a bucket that never started. Every bucket was counted once
		// when first submitted, so one count is removed per bucket.
		List<Runnable> buckets = super.shutdownNow();
		for (Runnable bucket : buckets) {
			((TaskBucket) bucket).clearWaitingTasks(); // wait for current tasks, but not queued tasks
		}
		_runningBucketCount -= buckets.size();
		_pendingTasks.clear(); // wait for current tasks, but not queued tasks
		tryTerminate();
		return buckets;
	}

	@Override
	public synchronized boolean isShutdown() {
		return _shutdown;
	}

	@Override
	public synchronized boolean isTerminated() {
		return _shutdown && (_runningBucketCount == 0) && _pendingTasks.isEmpty();
	}

	// this method should be called while synchronized on this
	private void executeTask(Task task, int queuePos) {
		TaskBucket bucket;
		String channel = task.getChannel();
		if (channel == null) {
			// A channel-less task may only start when no bucket is running. Otherwise it is
			// parked, and _queueNewTasks holds later tasks behind it.
			if (_runningBucketCount == 0) {
				// run in the container bucket
				bucket = _containerBucket;
				// disable normal execution until container tasks complete
				_queueNewTasks = true;
			} else {
				bucket = null;
			}
		} else {
			bucket = getChannelBucket(channel);
		}
		if (bucket != null) {
			// addTask() returns true only for an idle bucket, so each running bucket is counted
			// and submitted exactly once.
			if (bucket.addTask(task)) {
				_runningBucketCount++;
				getExecutor().execute(bucket);
			}
		} else {
			// When draining, queuePos is 0, which puts the task back at the head and keeps the
			// original order.
			_pendingTasks.add(queuePos, task);
			_queueNewTasks = true; // lock queue doing container work
		}
	}

	// this is called from threads that have finished executing buckets
	private synchronized void finishedRunnableTasks() {
		_runningBucketCount--;
		if (_runningBucketCount == 0) {
			// run the next task(s) which might potentially cause additional container tasks to be submitted
			_queueNewTasks = false;
			// Draining stops as soon as a container task starts or is parked, because
			// executeTask() sets _queueNewTasks again.
			while (!_queueNewTasks && !_pendingTasks.isEmpty()) {
				Task task = _pendingTasks.remove(0);
				executeTask(task, 0);
			}
			// allow termination
			if (_shutdown) {
				tryTerminate();
			}
		}
	}

	// this method should be called while synchronized on this
	private void tryTerminate() {
		if ((_runningBucketCount == 0) && _pendingTasks.isEmpty()) {
			// The pool is shut down only after every bucket is idle and nothing is pending, so
			// parked tasks still run after shutdown() is called.
			super.shutdown();
			notifyAll();
		}
	}

	// this method should be called while synchronized on this
	private TaskBucket getChannelBucket(String channel) {
		return _channelBuckets.computeIfAbsent(channel, k -> new ChannelTaskBucket());
	}

	// represents a group of tasks that are executed serially
	private abstract class TaskBucket implements Runnable, Context {

		// accessed from multiple threads
		private boolean _hasSyncErrors;

		protected TaskBucket() {
		}

		@Override
		public boolean getHasSyncError() {
			return _hasSyncErrors;
		}

		@Override
		public void setHasSyncError(boolean hasSyncErrors) {
			_hasSyncErrors = hasSyncErrors;
		}

		@Override
		public SyncExecutorService getExecutor() {
			return MultiChannelSyncExecutorService.this;
		}

		public abstract boolean addTask(Task task);

		public abstract void clearWaitingTasks();

		protected abstract Task getNextTask();

		protected abstract boolean hasMoreTasks();

		@Override
		public void run() {
			// Only one task runs per pass, then the bucket resubmits itself, so other buckets can
			// use pool threads between tasks.
			Task next = getNextTask();
			try {
				next.run(this);
			} finally {
				// This runs in finally so that a failing task still lowers the message count and
				// either continues the bucket or releases it. Without it, _runningBucketCount
				// would stay high.
				decrementMessageCount();
				if (hasMoreTasks()) {
					try {
						MultiChannelSyncExecutorService.this.getExecutor().execute(this);
					} catch (RejectedExecutionException e) {
						// shutdownNow() stopped the pool: the waiting tasks are dropped
						clearWaitingTasks();
						finishedRunnableTasks();
					}
				} else {
					finishedRunnableTasks();
				}
			}
		}
	}

	// executes the tasks of a single channel
	private final class ChannelTaskBucket extends TaskBucket {
		// synchronized on this
		private boolean _running;
		// synchronized on this
		private final List<Task> _runnable = new ArrayList<>();

		private ChannelTaskBucket() {
		}

		@Override
		public synchronized boolean addTask(Task task) {
			// if task is alone in bucket, then immediately submit to the executor for execution, otherwise task is
			// queued for later execution by an existing active thread
			boolean doSubmit = !_running;
			_running = true;
			_runnable.add(task);
			return doSubmit;
		}

		@Override
		public synchronized void clearWaitingTasks() {
			_runnable.clear();
		}

		@Override
		protected synchronized Task getNextTask() {
			return _runnable.remove(0);
		}

		@Override
		protected synchronized boolean hasMoreTasks() {
			// _running is cleared under the same lock as addTask(). A task added after this check
			// therefore triggers a fresh submission and is not stranded.
			if (_runnable.isEmpty()) {
				_running = false;
				return false;
			}
			return true;
		}
	}

	// executes tasks that have no channel
	private final class ContainerTaskBucket extends TaskBucket {
		// synchronized on this
		private Task _runnable;

		private ContainerTaskBucket() {
		}

		@Override
		public synchronized boolean addTask(Task task) {
			// always immediately submit to the executor for execution
			_runnable = task;
			// This bucket is used only when no bucket is running, so it is never already active
			// when a task arrives.
			return true;
		}

		@Override
		public synchronized void clearWaitingTasks() {
			_runnable = null;
		}

		@Override
		protected synchronized Task getNextTask() {
			Task next = _runnable;
			_runnable = null;
			return next;
		}

		@Override
		protected boolean hasMoreTasks() {
			// It holds one task. Once that task finishes, finishedRunnableTasks() releases the
			// parked tasks.
			return false;
		}
	}
}
