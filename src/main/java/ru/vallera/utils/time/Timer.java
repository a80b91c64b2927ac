package ru.vallera.utils.time;

import java.time.Duration;

/**
 * Measures a fixed duration from the last restart. A timer made by of() starts now; one made by
 * expired() counts as expired until its first restart.
 */
public class Timer {

    private final long durationNanos;
    private volatile long startNanos;
    private volatile boolean started;

    private Timer(Duration duration, boolean start) {
        this.durationNanos = duration.toNanos();
        if (start) {
            restart();
        }
    }

    public static Timer of(Duration duration) {
        return new Timer(duration, true);
    }

    public static Timer expired(Duration duration) {
        return new Timer(duration, false);
    }

    public void restart() {
        startNanos = System.nanoTime();
        started = true;
    }

    public boolean isExpired() {
        return !started || System.nanoTime() - startNanos >= durationNanos;
    }

    public boolean isNotExpired() {
        return !isExpired();
    }

    /**
     * The System.nanoTime() of the last restart, 0 before any.
     */
    public long getStartNanos() {
        return started ? startNanos : 0;
    }
}
