package com.elsatia.container.config.lifecycle;

import java.util.concurrent.TimeoutException;

/**
 * An entity which performs reporting tasks.
 */
public interface ReportHandler extends LifecycleHandler {

    /**
     * Flush (asynchronously) all reports and wait up to the given number of ms
     * for all messages to complete.
     * <p>
     * NOTE: even if this completes without error, some problems in the logging
     * infrastructure may have arisen during the flush but not yet propagated; the client should be
     * aware that it is merely reasonably likely that the logs/reports
     * have been properly and safely flushed.
     *
     * @param ms how many ms to wait.
     * @throws TimeoutException if ms elapses without completion.
     */
    public void flushReportsAndWait(long ms) throws InterruptedException, TimeoutException;
}
