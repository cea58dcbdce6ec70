package com.elsatia.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool and thread helpers.
 */
public final class ExecutorUtil {

    private static final long IDLE_SECONDS = 60L;

    private ExecutorUtil() {
    }

    /**
     * @return a pool which grows from 0 to maxThreads threads (idle ones time out) and queues
     *         further work without bound
     */
    public static ExecutorService newVariableThreadPool(int maxThreads, ThreadFactory threadFactory) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(maxThreads, maxThreads, IDLE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** @return a single-threaded scheduler whose thread has the given name */
    public static ScheduledExecutorService newScheduler(String threadName, boolean daemon) {
        return new ScheduledThreadPoolExecutor(1, customThreadFactory(threadName, daemon, Thread.NORM_PRIORITY));
    }

    /** @return a factory of daemon threads named {@code <name>-<n>} */
    public static ThreadFactory daemonThreadFactory(String name) {
        return customThreadFactory(name, true, Thread.NORM_PRIORITY);
    }

    /**
     * @param namePattern thread name; a {@link String#format} pattern given the thread number if it
     *        holds a '%', else the number is appended as {@code <name>-<n>}
     */
    public static ThreadFactory customThreadFactory(final String namePattern, final boolean daemon,
            final int priority) {
        return new ThreadFactory() {
            private final AtomicInteger _count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                int n = _count.incrementAndGet();
                String name = (namePattern.indexOf('%') >= 0) ? String.format(namePattern, n) : namePattern + "-" + n;
                Thread t = new Thread(r, name);
                t.setDaemon(daemon);
                t.setPriority(priority);
                return t;
            }
        };
    }

    /** @return the live thread with the given id, or null */
    public static Thread getThread(long threadId) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getId() == threadId) {
                return t;
            }
        }
        return null;
    }

    /**
     * @return a task which runs the given one with the caller's current context class loader,
     *         restoring the pool thread's loader afterwards
     */
    public static <T> Callable<T> currentContextClassLoaderCallable(final Callable<T> task) {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                Thread thread = Thread.currentThread();
                ClassLoader previous = thread.getContextClassLoader();
                thread.setContextClassLoader(loader);
                try {
                    return task.call();
                } finally {
                    thread.setContextClassLoader(previous);
                }
            }
        };
    }

    /** As {@link #currentContextClassLoaderCallable(Callable)}, for a Runnable. */
    public static Runnable currentContextClassLoaderRunnable(final Runnable task) {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return new Runnable() {
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                ClassLoader previous = thread.getContextClassLoader();
                thread.setContextClassLoader(loader);
                try {
                    task.run();
                } finally {
                    thread.setContextClassLoader(previous);
                }
            }
        };
    }
}
