/*
 * Checks MultiChannelSyncExecutorService, where tasks on the same channel run one at a time in
 * submission order while other channels go on. A failing task does not stop the tasks queued
 * behind it. A task without a channel runs alone, shutdown still runs the tasks already queued,
 * and shutdownNow drops them. Each test gets a new executor, which is shut down after it. Tasks
 * are built by the task helper, which submits them and appends their names to the shared log.
 */
package com.elsatia.container.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class MultiChannelSyncExecutorServiceOrderTest {

    private final MultiChannelSyncExecutorService _exec = new MultiChannelSyncExecutorService(4, "sync-test", true);
    /**
     * Synchronized because tasks append from pool threads.
     */
    private final List<String> _log = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void stop() {
        _exec.shutdownNow();
    }

    // a task that waits for the gate (if any), may fail, then logs its name
    private SyncTaskFuture task(final String channel, final String name, final CountDownLatch started,
            final CountDownLatch gate, final boolean fail) {
        SyncTaskFuture f = new SyncTaskFuture(new SyncExecutorService.Task() {
            @Override
            public String getChannel() {
                return channel;
            }

            @Override
            public void run(SyncExecutorService.Context context) {
                if (started != null) {
                    // Counted down before any wait, so the test knows the task has started
                    // running.
                    started.countDown();
                }
                try {
                    if (gate != null) {
                        gate.await();
                    }
                } catch (InterruptedException e) {
                    // An interrupted task returns without logging, which keeps the log empty in
                    // the shutdownNow test.
                    return;
                }
                if (fail) {
                    throw new IllegalStateException("task failure " + name);
                }
                _log.add(name);
            }
        });
        _exec.executeTask(f);
        return f;
    }

    private SyncTaskFuture task(String channel, String name) {
        return task(channel, name, null, null, false);
    }

    @Test
    public void testChannelTasksRunInOrderWhileOtherChannelsRun() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // c0 blocks channel "c" until the gate opens, holding back c1 to c5.
        task("c", "c0", null, gate, false);
        List<SyncTaskFuture> futures = new ArrayList<>();
        for (int i = 1; i < 6; i++) {
            // a failing task must not stop the ones queued behind it
            futures.add(task("c", "c" + i, null, null, i == 2));
        }
        // another channel is not held up by the blocked one, and "c" waits its turn
        task("d", "d0").get(5, TimeUnit.SECONDS);
        // Only d0 has run while c0 still waits, so the "c" tasks queue behind it.
        assertEquals(Arrays.asList("d0"), _log);
        gate.countDown();
        for (SyncTaskFuture f : futures) {
            f.get(5, TimeUnit.SECONDS);
        }
        // c2 threw and is missing, but the tasks after it still ran in their order.
        assertEquals(Arrays.asList("d0", "c0", "c1", "c3", "c4", "c5"), _log);
    }

    @Test
    public void testTaskWithoutChannelRunsAloneAndShutdownRunsParkedTasks() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        task("a", "a0", null, gate, false);
        // A task with a null channel.
        task(null, "none");
        task("b", "b0");
        // parked tasks still run after shutdown(); new ones are refused
        _exec.shutdown();
        try {
            task("b", "late");
            fail("task accepted after shutdown");
        } catch (RejectedExecutionException expected) {
        }
        gate.countDown();
        assertTrue(_exec.awaitTermination(5, TimeUnit.SECONDS));
        // a0 blocks on the gate and "none" must run alone, so it waits for a0, and b0 comes after
        // "none".
        assertEquals(Arrays.asList("a0", "none", "b0"), _log);
    }

    @Test
    public void testShutdownNowDropsQueuedChannelTasksAndTerminates() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // The gate is never opened, so x0 blocks and x1 waits behind it on channel "x".
        task("x", "x0", started, new CountDownLatch(1), false);
        task("x", "x1");
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // shutdownNow interrupts x0, which returns unlogged, and drops x1 before it runs, so the
        // log stays empty.
        _exec.shutdownNow();
        assertTrue(_exec.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(Collections.emptyList(), _log);
    }
}
