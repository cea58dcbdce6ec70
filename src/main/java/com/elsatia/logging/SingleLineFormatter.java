package com.elsatia.logging;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats each record as one line: time, level, logger, message, and the thrown exception if any.
 * Line breaks inside the message are replaced by spaces.
 */
public class SingleLineFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        String message = formatMessage(record);
        if (record.getThrown() != null) {
            message = message + " " + record.getThrown();
        }
        return String.format("%1$tF %1$tT.%1$tL %2$s [%3$s] %4$s%n",
                             new Date(record.getMillis()), record.getLevel().getName(),
                             record.getLoggerName(), message.replaceAll("\\R", " "));
    }
}
