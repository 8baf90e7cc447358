/*
 * An immutable count of seconds. Each builder step returns a new Duration.
 */
package com.tellalin.vast;

import java.io.Serializable;

/**
 * A whole number of seconds, built as Duration.hours(h).minutes(m).seconds(s).
 */
public final class Duration implements Serializable {

    public static final Duration ZERO = new Duration(0);

    private final long seconds;

    private Duration(long seconds) {
        this.seconds = seconds;
    }

    public static Duration hours(long hours) {
        // Example: hours(1).minutes(30).seconds(5) gives 3600 + 1800 + 5 = 5405 s, and toMillis
        // gives 5405000.
        return new Duration(hours * 3600);
    }

    public Duration minutes(long minutes) {
        return new Duration(seconds + minutes * 60);
    }

    public Duration seconds(long seconds) {
        return new Duration(this.seconds + seconds);
    }

    public long toSeconds() {
        return seconds;
    }

    public long toMillis() {
        return seconds * 1000;
    }
}
