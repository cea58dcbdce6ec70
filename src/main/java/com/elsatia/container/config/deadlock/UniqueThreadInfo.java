/*
 * Copies the fields of a ThreadInfo that describe one blocked thread into an immutable value with
 * field-by-field equality. Two snapshots of the same thread from different detector runs compare
 * equal only while its ids, names, lock, blocked and waited counts and top stack frame are all
 * unchanged.
 */
package com.elsatia.container.config.deadlock;

import com.elsatia.util.ObjectUtil;

import java.lang.management.ThreadInfo;

public class UniqueThreadInfo {

    private final String _threadName;
    private final long _threadId;
    private final long _lockOwnerId;
    private final String _lockOwnerName;
    private final String _lockName;
    private final long _blockedCount;
    private final long _waitedCount;
    private final String _stacktraceElement;

    public UniqueThreadInfo(ThreadInfo threadInfo) {
        _threadName = threadInfo.getThreadName();
        _threadId = threadInfo.getThreadId();
        _lockOwnerName = threadInfo.getLockOwnerName();
        // ThreadInfo reports -1 here when no other thread owns the lock this thread waits on;
        // findDeadlockCycles follows this id to reach the next thread in the cycle.
        _lockOwnerId = threadInfo.getLockOwnerId();
        _lockName = threadInfo.getLockName();
        // These are running totals, so a thread that got free and then blocked or waited again
        // yields a different snapshot, and its cycle no longer matches the cached one.
        _blockedCount = threadInfo.getBlockedCount();
        _waitedCount = threadInfo.getWaitedCount();
        // Only the top frame is kept, so the ThreadInfo must carry a stack of depth at least one,
        // which the handler requests; an empty stack makes index 0 throw
        // ArrayIndexOutOfBoundsException.
        _stacktraceElement = threadInfo.getStackTrace()[0].toString().trim();
    }

    public long getLockOwnerId() {
        return _lockOwnerId;
    }

    public long getThreadId() {
        return _threadId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UniqueThreadInfo that = (UniqueThreadInfo) o;

        // Primitive fields are compared first as the cheap checks before the string comparisons.
        if (_threadId != that._threadId) {
            return false;
        }
        if (_lockOwnerId != that._lockOwnerId) {
            return false;
        }
        if (_blockedCount != that._blockedCount) {
            return false;
        }
        if (_waitedCount != that._waitedCount) {
            return false;
        }
        if (!ObjectUtil.equals(_threadName, that._threadName)) {
            return false;
        }
        if (!ObjectUtil.equals(_lockOwnerName, that._lockOwnerName)) {
            return false;
        }
        if (!ObjectUtil.equals(_lockName, that._lockName)) {
            return false;
        }
        return ObjectUtil.equals(_stacktraceElement, that._stacktraceElement);
    }

    @Override
    public int hashCode() {
        int result = _threadName != null ? _threadName.hashCode() : 0;
        // Each long is folded into an int by XOR of its high and low 32 bits, over the same fields
        // equals compares, so equal snapshots always hash alike.
        result = 31 * result + (int) (_threadId ^ (_threadId >>> 32));
        result = 31 * result + (int) (_lockOwnerId ^ (_lockOwnerId >>> 32));
        result = 31 * result + (_lockOwnerName != null ? _lockOwnerName.hashCode() : 0);
        result = 31 * result + (_lockName != null ? _lockName.hashCode() : 0);
        result = 31 * result + (int) (_blockedCount ^ (_blockedCount >>> 32));
        result = 31 * result + (int) (_waitedCount ^ (_waitedCount >>> 32));
        result = 31 * result + (_stacktraceElement != null ? _stacktraceElement.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UniqueThreadInfo{" +
            "_threadName='" + _threadName + '\'' +
            ", _threadId=" + _threadId +
            ", _lockOwnerId=" + _lockOwnerId +
            ", _lockOwnerName='" + _lockOwnerName + '\'' +
            ", _lockName='" + _lockName + '\'' +
            ", _blockedCount=" + _blockedCount +
            ", _waitedCount=" + _waitedCount +
            ", _stacktraceElement='" + _stacktraceElement + '\'' +
            '}';
    }
}
