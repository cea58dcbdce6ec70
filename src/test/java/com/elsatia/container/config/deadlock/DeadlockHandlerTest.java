/*
 * Tests DeadlockHandler against two threads that stay deadlocked for the life of the JVM, set up
 * once per class. One test runs the detector directly: a first sighting only caches the cycle, and
 * a cycle first seen longer ago than DEADLOCK_TIME_THRESHOLD makes both the handler and the
 * ResourceManager's JMX attribute report a deadlock. The other test checks that a cycle is built
 * once whatever thread it is reached from, is ordered by thread id, and is dropped from the cache
 * once its threads are no longer given.
 */
package com.elsatia.container.config.deadlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ResourceManager;
import com.elsatia.container.config.management.ManagementUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeadlockHandlerTest {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /** Two daemon threads, each holding the lock the other waits for. */
    @BeforeClass
    public static void deadlock() throws Exception {
        // The latch makes each thread hold its first lock before either tries its second, so each
        // then blocks on the lock the other holds; without it one thread could take both locks and
        // finish. The second countDown is never reached.
        final Object a = new Object();
        final Object b = new Object();
        final CountDownLatch held = new CountDownLatch(2);
        for (final Object[] locks : new Object[][] {{a, b}, {b, a}}) {
            Thread t = new Thread(() -> {
                synchronized (locks[0]) {
                    held.countDown();
                    try {
                        held.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (locks[1]) {
                        held.countDown();
                    }
                }
            }, "deadlocked");
            // Daemon threads keep the deadlock from stopping the JVM from exiting.
            t.setDaemon(true);
            t.start();
        }
        // Polls for up to ten seconds until the JVM reports the deadlock.
        long end = System.currentTimeMillis() + 10000;
        while (THREADS.findDeadlockedThreads() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull(THREADS.findDeadlockedThreads());
    }

    private static ThreadInfo[] deadlockedThreads() {
        // Gets ThreadInfo, with one stack frame, for exactly the threads the JVM reports as
        // deadlocked.
        return THREADS.getThreadInfo(THREADS.findDeadlockedThreads(), 1);
    }

    @Test
    public void testLastingDeadlockTurnsResourceManagerAttributeTrue() throws Exception {
        ContainerConfig config = ContainerConfig.createTest();
        String name = config.getManagementServiceName(ResourceManager.SERVICE_NAME);
        ManagementUtil.registerContainerService(name, ResourceManager.getInstance(config));
        ObjectName objectName = new ObjectName(name);

        DeadlockHandler handler = new DeadlockHandler();
        Runnable detector = handler.getDeadlockDetectorThread();
        // The detector's Runnable runs on the test thread, so each run's effect is visible right
        // after the call.
        detector.run();
        // The first run caches the cycle but does not count it as a deadlock yet.
        assertEquals(1, handler.getDeadlockCyclesCache().size());
        assertFalse(handler.isDeadlockDetected());
        assertEquals(Boolean.FALSE, ManagementUtil.getMBeanServer().getAttribute(objectName, "DeadlockDetected"));

        // the same cycle, first seen longer ago than the threshold, is overdue on the next run
        ThreadInfo[] infos = deadlockedThreads();
        List<UniqueThreadInfo> cycle = handler.findDeadlockCycles(infos[0], infos, new HashSet<Long>());
        // The cached cycle is replaced by the same threads with a first-seen time 1000 ms past the
        // threshold.
        handler.getDeadlockCyclesCache().set(0, new DeadlockCycle(
            System.currentTimeMillis() - DeadlockHandler.DEADLOCK_TIME_THRESHOLD - 1000, cycle));
        detector.run();
        // The run matched the cycle it already held instead of adding a second one.
        assertEquals(1, handler.getDeadlockCyclesCache().size());
        assertTrue(handler.isDeadlockDetected());
        assertEquals(Boolean.TRUE, ManagementUtil.getMBeanServer().getAttribute(objectName, "DeadlockDetected"));
    }

    @Test
    public void testCycleIsFoundOnceFromAnyThreadAndDroppedWhenGone() {
        DeadlockHandler handler = new DeadlockHandler();
        ThreadInfo[] infos = deadlockedThreads();
        // The same two threads in the opposite order.
        ThreadInfo[] reversed = {infos[1], infos[0]};
        List<DeadlockCycle> cycles = handler.buildDeadlockCycles(infos);
        assertEquals(1, cycles.size());
        assertEquals(cycles, handler.buildDeadlockCycles(reversed));
        List<UniqueThreadInfo> cycle = handler.findDeadlockCycles(infos[1], infos, new HashSet<Long>());
        assertEquals(2, cycle.size());
        // Sorting by ascending thread id makes the cycle the same whichever thread the search
        // starts from.
        assertTrue(cycle.get(0).getThreadId() < cycle.get(1).getThreadId());

        // A fresh handler caches the newly seen cycle without calling it overdue.
        assertFalse(handler.hasOverdueDeadlocks(infos));
        assertEquals(1, handler.getDeadlockCyclesCache().size());
        // With no deadlocked threads given, the cached cycle is dropped.
        assertFalse(handler.hasOverdueDeadlocks(new ThreadInfo[0]));
        assertTrue(handler.getDeadlockCyclesCache().isEmpty());
    }
}
