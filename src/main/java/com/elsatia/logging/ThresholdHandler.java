package com.elsatia.logging;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * While enabled, passes records at or above its own level to the target and keeps the more
 * detailed ones in a buffer of the last bufferSize records. A record at or above the threshold
 * first pushes the buffer to the target, so the detail before a problem is written too. While
 * disabled, every record passes straight through.
 */
public class ThresholdHandler extends Handler {

    private final Handler _target;
    private final int _bufferSize;
    private final Level _threshold;
    private final Deque<LogRecord> _buffer = new ArrayDeque<LogRecord>();
    private boolean _enabled = true;

    public ThresholdHandler(Handler target, int bufferSize, Level threshold) {
        _target = target;
        _bufferSize = bufferSize;
        _threshold = threshold;
    }

    /**
     * Disabling first pushes what is buffered, so nothing is lost.
     */
    public void setEnabled(boolean enabled) {
        List<LogRecord> out;
        synchronized (this) {
            out = enabled ? Collections.<LogRecord>emptyList() : takeBuffer();
            _enabled = enabled;
        }
        publishAll(out);
    }

    /**
     * Decides under the lock, but publishes outside it: the target may block (a full async queue)
     * while its worker logs through this handler.
     */
    @Override
    public void publish(LogRecord record) {
        if (record == null) {
            return;
        }
        List<LogRecord> out;
        synchronized (this) {
            int level = record.getLevel().intValue();
            if (!_enabled || level >= getLevel().intValue() && level < _threshold.intValue()) {
                out = Collections.singletonList(record);
            } else if (level >= _threshold.intValue()) {
                out = takeBuffer();
                out.add(record);
            } else {
                if (_bufferSize > 0) {
                    if (_buffer.size() >= _bufferSize) {
                        _buffer.removeFirst();
                    }
                    _buffer.addLast(record);
                }
                return;
            }
        }
        publishAll(out);
    }

    private List<LogRecord> takeBuffer() {
        List<LogRecord> records = new ArrayList<LogRecord>(_buffer);
        _buffer.clear();
        return records;
    }

    private void publishAll(List<LogRecord> records) {
        for (LogRecord record : records) {
            _target.publish(record);
        }
    }

    /** Flushes the target; buffered records stay buffered. */
    @Override
    public void flush() {
        _target.flush();
    }

    /** Drops the buffer and closes the target (outside the lock, as in publish). */
    @Override
    public void close() {
        synchronized (this) {
            _buffer.clear();
        }
        _target.close();
    }
}
