// Stand-in for the host application's com.mathworks.util package: a length of time in a unit.
package com.mathworks.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeInterval {
    public static final TimeInterval ZERO_SEC = new TimeInterval(0, TimeUnit.SECONDS);
    public static final TimeInterval THREE_SEC = new TimeInterval(3, TimeUnit.SECONDS);

    private final long fInterval;
    private final TimeUnit fTimeUnit;

    private TimeInterval(final long interval, final TimeUnit timeUnit) {
        fInterval = interval;
        fTimeUnit = timeUnit;
    }

    public long getInterval() {
        return fInterval;
    }

    public TimeUnit getTimeUnit() {
        return fTimeUnit;
    }

    /** For example "3 seconds". */
    @Override
    public String toString() {
        return fInterval + " " + fTimeUnit.toString().toLowerCase(Locale.ROOT);
    }
}
