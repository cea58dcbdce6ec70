package com.elsatia.logging;

import java.io.PrintStream;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes formatted records to the original standard output, or to the original standard error for
 * records at or above the stderr level. The streams are those from before {@link StdLogger}
 * redirected them.
 */
public class StdHandler extends Handler {

    private final Level _stdErrLevel;

    public StdHandler(Formatter formatter, Level level, Level stdErrLevel) {
        setFormatter(formatter);
        setLevel(level);
        _stdErrLevel = stdErrLevel;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String text;
        try {
            text = getFormatter().format(record);
        } catch (Exception e) {
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            return;
        }
        PrintStream out = (record.getLevel().intValue() >= _stdErrLevel.intValue()) ? StdLogger.STDERR : StdLogger.STDOUT;
        out.print(text);
        out.flush();
    }

    @Override
    public void flush() {
        StdLogger.STDOUT.flush();
        StdLogger.STDERR.flush();
    }

    /** Flushes only; the standard streams stay open. */
    @Override
    public void close() {
        flush();
    }
}
