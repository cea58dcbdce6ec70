package com.elsatia.util;

import java.util.concurrent.TimeUnit;

/**
 * Time interval helpers, in milliseconds.
 */
public final class TimeIntervalUnit {

    private TimeIntervalUnit() {
    }

    /** @return the number of milliseconds in the given minutes */
    public static long M(long minutes) {
        return TimeUnit.MINUTES.toMillis(minutes);
    }
}
