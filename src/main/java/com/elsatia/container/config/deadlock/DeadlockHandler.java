package com.elsatia.container.config.deadlock;

import com.elsatia.util.CollectionUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.TimeIntervalUnit;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeadlockHandler {

    private static final Logger LOG = LogUtil.getLogger(DeadlockHandler.class);
    // set when at least one cached deadlock cycle has exceeded the time threshold
    private static volatile boolean DEADLOCK_DETECTED;
    /**
     * UniqueThreadInfo reads the top stack frame at index 0, so this depth must stay at least 1.
     */
    private static final int STACKTRACE_DEPTH = 1;
    /**
     * A cached cycle counts as overdue once its age in milliseconds is strictly greater than this
     * value.
     */
    static final long DEADLOCK_TIME_THRESHOLD = TimeIntervalUnit.M(15);
    /**
     * getDeadlockCyclesCache returns this list itself, not a copy.
     */
    private final List<DeadlockCycle> _deadlockCyclesCache = new ArrayList<>();
    private final ThreadMXBean _mbean = ManagementFactory.getThreadMXBean();


    public Runnable getDeadlockDetectorThread() {
        return new Runnable() {
            @Override
            public void run() {
                LOG.log(Level.FINE,  "Running deadlock detector thread...");

                long[] deadlockedThreadIds = _mbean.findDeadlockedThreads();
                // An empty array, rather than skipping the call, still runs the cache update, so
                // cached cycles are dropped when nothing is deadlocked.
                ThreadInfo[] threadInfos = new ThreadInfo[0];
                if(deadlockedThreadIds != null && deadlockedThreadIds.length > 0) {
                    threadInfos = _mbean.getThreadInfo(deadlockedThreadIds, STACKTRACE_DEPTH);
                }

                DEADLOCK_DETECTED = DeadlockHandler.this.hasOverdueDeadlocks(threadInfos);
            }
        };
    }

    public boolean isDeadlockDetected() {
        return DEADLOCK_DETECTED;
    }

    boolean hasOverdueDeadlocks(ThreadInfo[] deadlockedThreads) {
        // A null array leaves the cache as it is, but cached cycles are still aged and reported.
        if (deadlockedThreads != null) {
            List<DeadlockCycle> deadlockCycles = buildDeadlockCycles(deadlockedThreads);
            updateDeadlockCyclesCache(deadlockCycles);
        }
        return hasOverdueDeadlocks();
    }

    public List<DeadlockCycle> getDeadlockCyclesCache() {
        return _deadlockCyclesCache;
    }


    // complexity in this method is required to detect unique cycles (without duplications)
    List<DeadlockCycle> buildDeadlockCycles(ThreadInfo[] deadlockedThreads) {
        List<DeadlockCycle> deadlockCycles = new ArrayList<>();
        if (deadlockedThreads != null) {
            Set<Long> visitedThreadIds = new HashSet<>();
            // Every cycle found in one run shares this timestamp.
            final long now = System.currentTimeMillis();
            for (ThreadInfo threadInfo : deadlockedThreads) {

                // if the thread visited and was processed as part of another deadlock then it is OK to skip it
                if (threadInfo == null || visitedThreadIds.contains(threadInfo.getThreadId())) {
                    continue;
                }

                List<UniqueThreadInfo> cycles = findDeadlockCycles(threadInfo, deadlockedThreads, visitedThreadIds);
                // The walk returns empty after a race, or when it reaches a thread already taken
                // by an earlier cycle.
                if(!CollectionUtil.isEmpty(cycles)) {
                    deadlockCycles.add(new DeadlockCycle(now, cycles));
                }
            }
        }
        return deadlockCycles;
    }

    /**
     * The list contains all unique threads involved in the deadlock cycle:
     *
     * e.g. Only 1 unique deadlock cycle exists for the following deadlock cycle (tool JConsole):
     * "pool-2-thread-2" Id=9 waiting on lock com.elsatia.util.B@6bf4cfe4 owned by "pool-2-thread-1" Id=8
     * "pool-2-thread-1" Id=8 waiting on lock com.elsatia.util.A@6c4b5d1f owned by "pool-2-thread-2" Id=9
     *
     * since
     *
     * 1. "pool-2-thread-1" Id=8 waiting on lock com.elsatia.util.A@6c4b5d1f owned by "pool-2-thread-2" Id=9
     * 2. "pool-2-thread-2" Id=9 waiting on lock com.elsatia.util.B@6bf4cfe4 owned by "pool-2-thread-1" Id=8  <- duplicate
     */
    List<UniqueThreadInfo> findDeadlockCycles(ThreadInfo threadInfo, ThreadInfo[] deadlockedThreads, Set<Long> visitedThreadIds) {
        // Follows lock owners until a snapshot repeats; the tail from the first repeat is the
        // cycle. Example: 5 waits on 8, 8 on 9, 9 on 8 gives tracker [5,8,9], the repeat 8 is at
        // index 1, and the cycle is [8,9]. Thread 5 is still marked visited.
        List<UniqueThreadInfo> threadInfoTracker = new ArrayList<>();
        UniqueThreadInfo uniqueThreadInfo = new UniqueThreadInfo(threadInfo);
        while(!threadInfoTracker.contains(uniqueThreadInfo)) {
            // race condition: a potentially incorrect complete list will be logged because circular
            // deadlock details are based on locks that originated from different points in time
            if(!visitedThreadIds.add(uniqueThreadInfo.getThreadId())) {
                return Collections.emptyList();
            }

            threadInfoTracker.add(uniqueThreadInfo);
            threadInfo = getLockOwner(uniqueThreadInfo.getLockOwnerId(), deadlockedThreads);
            // race condition: another thread involved in the deadlock cycle has been resolved by the time we look at it
            if(threadInfo == null) {
                return Collections.emptyList();
            }
            uniqueThreadInfo = new UniqueThreadInfo(threadInfo);
        }
        // The subList is a view backed by the tracker; rotate reorders it in place.
        return rotate(threadInfoTracker.subList(threadInfoTracker.indexOf(uniqueThreadInfo), threadInfoTracker.size()));
    }


    /**
     * Rotate the list to have the lowest thread id at position 0 (plus the rest of the list unchanged)
     * to ensure DeadlockCycle equals between runs even if the deadlocked threads are displayed differently.
     *
     * e.g. Only 1 unique deadlock cycle exists for the following deadlock cycle:
     * Step N     [9,8]
     * Step N+1   [8,9]
     */
    List<UniqueThreadInfo> rotate(List<UniqueThreadInfo> deadlockCycle) {
        // The list must not be empty, because get(0) would throw.
        long minThreadId =  deadlockCycle.get(0).getThreadId();
        int minThreadIdIndex = 0;

        int deadlockCycleSize = deadlockCycle.size();
        for(int i = 1; i < deadlockCycleSize; i++) {
            long threadId = deadlockCycle.get(i).getThreadId();
            if(threadId < minThreadId) {
                minThreadIdIndex = i;
                minThreadId = threadId;
            }
        }
        if(minThreadIdIndex != 0) {
            // Shifting by size minus index moves the minimum to the front. Example: [9,12,8] has
            // its minimum at 2, so a shift of 3 - 2 = 1 gives [8,9,12].
            int distanceToMoveEachItem = deadlockCycleSize - minThreadIdIndex;
            Collections.rotate(deadlockCycle, distanceToMoveEachItem);
        }
        return deadlockCycle;
    }

    private ThreadInfo getLockOwner(long lockOwnerId, ThreadInfo[] deadlockedThreads) {
        for (ThreadInfo threadInfo : deadlockedThreads) {
            if (threadInfo != null && threadInfo.getThreadId() == lockOwnerId) {
                return threadInfo;
            }
        }
        // This is null when the owner is not in the array, for example when it is no longer
        // deadlocked.
        return null;
    }

    /**
     * Cached instances are kept for cycles still present, so their first timestamp survives.
     * Matches are removed from the caller's list, so only new cycles remain to be added.
     */
    void updateDeadlockCyclesCache(List<DeadlockCycle> incomingDeadlockCycles) {
        Iterator<DeadlockCycle> it = _deadlockCyclesCache.iterator();
        while (it.hasNext()) {
            DeadlockCycle cachedDeadlockCycle = it.next();
            if (!incomingDeadlockCycles.contains(cachedDeadlockCycle)) {
                it.remove();
                LOG.log(Level.INFO, "Potential deadlock removed: " + cachedDeadlockCycle);
            } else {
                // no need to add an already existing deadlock to the cache
                incomingDeadlockCycles.remove(cachedDeadlockCycle);
                LOG.log(Level.WARNING, "Potential deadlock still exists: " + cachedDeadlockCycle);
            }
        }

        // add the remaining incoming cycles to the _deadlockCyclesCache
        _deadlockCyclesCache.addAll(incomingDeadlockCycles);
        for(DeadlockCycle cycle : incomingDeadlockCycles) {
            LOG.log(Level.WARNING, "New potential deadlock found: " + cycle);
        }
    }

    // iterate over the _deadlockCyclesCache list to determine if the deadlocks are overdue
    boolean hasOverdueDeadlocks() {
        boolean hasOverdueDeadlocks = false;
        // Every overdue cycle is logged again on each run while it stays cached.
        for(DeadlockCycle cycle : _deadlockCyclesCache) {
            long deadlockDurationInCache = System.currentTimeMillis() - cycle.getInitialTimestamp();
            if (deadlockDurationInCache > DEADLOCK_TIME_THRESHOLD) {
                hasOverdueDeadlocks = true;
                LOG.log(Level.SEVERE, "Actual deadlock cycle detected: " + cycle);
            }
        }
        return hasOverdueDeadlocks;
    }
}
