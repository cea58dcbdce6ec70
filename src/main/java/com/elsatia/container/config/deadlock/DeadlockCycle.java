/*
 * Holds one deadlock cycle as a list of thread snapshots plus the time it was first seen, and
 * bases equality on the thread list alone.
 */
package com.elsatia.container.config.deadlock;

import java.util.Date;
import java.util.List;

public class DeadlockCycle {

    private final List<UniqueThreadInfo> _deadlockedThreads;
    private final long _initialTimestamp;

    public DeadlockCycle(long initialTimestamp, List<UniqueThreadInfo> deadlockedThreads) {
        _initialTimestamp = initialTimestamp;
        _deadlockedThreads = deadlockedThreads;
    }

    public long getInitialTimestamp() {
        return _initialTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeadlockCycle that = (DeadlockCycle) o;
        // The timestamp is left out of equals and hashCode so a cycle found again on a later run
        // matches its cached copy, which keeps its first-seen time.
        return _deadlockedThreads.equals(that._deadlockedThreads);
    }

    @Override
    public int hashCode() {
        return _deadlockedThreads.hashCode();
    }

    @Override
    public String toString() {
        return "DeadlockCycle{" +
            "_deadlockedThreads=" + _deadlockedThreads +
            ", _initialTimestamp=" + new Date(_initialTimestamp) +
            '}';
    }
}
