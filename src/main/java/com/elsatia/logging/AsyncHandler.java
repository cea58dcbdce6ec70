package com.elsatia.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Queues records (up to queueSize) and publishes them to all targets on a background thread.
 * When the queue is full, publish waits for room: at most timeout ms, after which the record is
 * dropped, or without limit for a negative timeout (the default). Records logged by the
 * background thread itself (e.g. from a target) are published directly.
 */
public class AsyncHandler extends Handler {

    private final List<Handler> _targets;
    private final BlockingQueue<LogRecord> _queue;
    private final long _timeout;
    private final Thread _worker;
    /** Guards _pending: records queued and not yet published. */
    private final Object _idleLock = new Object();
    private int _pending;
    private volatile boolean _closed;

    public AsyncHandler(List<Handler> targets, int queueSize, long timeout) {
        _targets = new ArrayList<Handler>(targets);
        _queue = new ArrayBlockingQueue<LogRecord>(Math.max(1, queueSize));
        _timeout = timeout;
        _worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runWorker();
            }
        }, "AsyncLogHandler");
        _worker.setDaemon(true);
        _worker.start();
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || _closed || !isLoggable(record)) {
            return;
        }
        if (Thread.currentThread() == _worker) {
            publishToTargets(record);
            return;
        }
        // the caller is inferred lazily from the stack, so do it on the logging thread
        record.getSourceClassName();
        synchronized (_idleLock) {
            _pending++;
        }
        boolean queued = false;
        try {
            if (_timeout < 0) {
                _queue.put(record);
                queued = true;
            } else {
                queued = _queue.offer(record, _timeout, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!queued) {
            published();
            reportError("Log queue full, record dropped", null, ErrorManager.WRITE_FAILURE);
        }
    }

    /**
     * Waits until the queued records are published (at most timeout ms if it is not negative),
     * then flushes the targets.
     */
    @Override
    public void flush() {
        if (Thread.currentThread() != _worker) {
            long deadline = System.currentTimeMillis() + _timeout;
            synchronized (_idleLock) {
                try {
                    while (_pending > 0) {
                        if (_timeout < 0) {
                            _idleLock.wait();
                        } else {
                            long wait = deadline - System.currentTimeMillis();
                            if (wait <= 0) {
                                break;
                            }
                            _idleLock.wait(wait);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        for (Handler target : _targets) {
            target.flush();
        }
    }

    /** Publishes what is queued, stops the background thread and closes the targets. */
    @Override
    public void close() {
        if (_closed) {
            return;
        }
        flush();
        _closed = true;
        _worker.interrupt();
        for (Handler target : _targets) {
            target.close();
        }
    }

    private void runWorker() {
        while (!_closed) {
            LogRecord record;
            try {
                record = _queue.take();
            } catch (InterruptedException e) {
                continue;
            }
            publishToTargets(record);
            published();
        }
    }

    private void publishToTargets(LogRecord record) {
        for (Handler target : _targets) {
            try {
                target.publish(record);
            } catch (Exception e) {
                reportError(null, e, ErrorManager.WRITE_FAILURE);
            }
        }
    }

    private void published() {
        synchronized (_idleLock) {
            _pending--;
            if (_pending == 0) {
                _idleLock.notifyAll();
            }
        }
    }
}
