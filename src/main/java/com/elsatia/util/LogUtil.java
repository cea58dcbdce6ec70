package com.elsatia.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * java.util.logging helpers. The format forms take {@link String#format} patterns and format
 * only when the level is loggable.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /** @return the logger named after the class's package */
    public static Logger getLogger(Class<?> clazz) {
        String name = clazz.getName();
        int idx = name.lastIndexOf('.');
        return Logger.getLogger((idx > 0) ? name.substring(0, idx) : name);
    }

    /** Sets the level of the named logger. */
    public static void setLevel(String loggerName, Level level) {
        Logger.getLogger(loggerName).setLevel(level);
    }

    public static void severe(Logger logger, String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }

    public static void severe(Logger logger, Throwable t, String format, Object... args) {
        log(logger, Level.SEVERE, t, format, args);
    }

    public static void warning(Logger logger, String msg, Throwable t) {
        logger.log(Level.WARNING, msg, t);
    }

    public static void warning(Logger logger, Throwable t, String format, Object... args) {
        log(logger, Level.WARNING, t, format, args);
    }

    public static void fine(Logger logger, String format, Object... args) {
        log(logger, Level.FINE, null, format, args);
    }

    public static void fine(Logger logger, Throwable t, String format, Object... args) {
        log(logger, Level.FINE, t, format, args);
    }

    /** Logs at WARNING; the stack trace is attached only when FINE is enabled. */
    public static void warnDebug(Logger logger, String msg, Throwable t) {
        logDebug(logger, Level.WARNING, msg, t);
    }

    /** Logs at INFO; the stack trace is attached only when FINE is enabled. */
    public static void infoDebug(Logger logger, String msg, Throwable t) {
        logDebug(logger, Level.INFO, msg, t);
    }

    private static void logDebug(Logger logger, Level level, String msg, Throwable t) {
        if (!logger.isLoggable(level)) {
            return;
        }
        if (logger.isLoggable(Level.FINE) || (t == null)) {
            logger.log(level, msg, t);
        } else {
            logger.log(level, msg + ": " + t);
        }
    }

    private static void log(Logger logger, Level level, Throwable t, String format, Object... args) {
        if (logger.isLoggable(level)) {
            String msg = ((args == null) || (args.length == 0)) ? format : String.format(format, args);
            logger.log(level, msg, t);
        }
    }
}
