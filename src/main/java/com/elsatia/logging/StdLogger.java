package com.elsatia.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Redirects System.out and System.err into loggers, one record per line. The original streams are
 * kept for {@link StdHandler}, so that console output of log records does not loop back.
 */
public final class StdLogger {

    /** System.out before any redirect. */
    static final PrintStream STDOUT = System.out;
    /** System.err before any redirect. */
    static final PrintStream STDERR = System.err;

    private StdLogger() {
    }

    /**
     * Replaces System.out with a stream logging each line at INFO.
     * @return the logger, without parent handlers; the caller adds handlers.
     */
    public static Logger redirectStdout() {
        Logger logger = createLogger("stdout");
        System.setOut(new PrintStream(new LineLogStream(logger, Level.INFO), true));
        return logger;
    }

    /**
     * Replaces System.err with a stream logging each line at WARNING.
     * @return the logger, without parent handlers; the caller adds handlers.
     */
    public static Logger redirectStderr() {
        Logger logger = createLogger("stderr");
        System.setErr(new PrintStream(new LineLogStream(logger, Level.WARNING), true));
        return logger;
    }

    private static Logger createLogger(String name) {
        Logger logger = Logger.getLogger(name);
        // the caller adds the same handlers here and on the root logger
        logger.setUseParentHandlers(false);
        return logger;
    }

    /** Collects bytes and logs each complete line (without its line break). */
    private static final class LineLogStream extends OutputStream {
        private final Logger _logger;
        private final Level _level;
        private final ByteArrayOutputStream _line = new ByteArrayOutputStream();

        private LineLogStream(Logger logger, Level level) {
            _logger = logger;
            _level = level;
        }

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                String line = new String(_line.toByteArray(), Charset.defaultCharset());
                _line.reset();
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                // explicit (null) source: the caller frames are those of this stream
                _logger.logp(_level, null, null, line);
            } else {
                _line.write(b);
            }
        }
    }
}
