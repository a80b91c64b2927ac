/*
 * A thread-safe on/off switch that turns on only after a set number of tryToEnable calls and, once
 * on, counts as fresh for a fixed number of seconds from the moment it was switched on. State
 * changes go through compare-and-set, so among concurrent callers only one enable or disable
 * succeeds, and disabling resets the attempt count.
 */
package org.quaterix;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.utils.time.Timer;

public class Mode {

    private static final Logger log = LoggerFactory.getLogger(Mode.class);

    private final AtomicBoolean enabled = new AtomicBoolean();
    private final AtomicInteger activationThresholdCounter = new AtomicInteger(0); // Счетчик попыток для активации режима

    private final String modeName;
    private final Timer modeTimer;
    private final int activationThreshold;

    public Mode(String modeName, long timeoutSec, int activationThreshold) {
        this.modeName = modeName;
        // The timer starts expired, so isNotExpired is false until the first enable restarts it.
        this.modeTimer = Timer.expired(Duration.ofSeconds(timeoutSec));
        this.activationThreshold = activationThreshold;
    }

    /**
     * Returns true only if the mode was already on. The call that reaches the threshold switches
     * it on but still returns false. With a threshold of 3, calls 1 to 3 return false, the third
     * enables the mode, and call 4 returns true.
     */
    public boolean tryToEnable() {
        if (this.isEnabled()) {
            return true;
        }

        int attempts = activationThresholdCounter.incrementAndGet();
        if (attempts >= this.activationThreshold) {
            boolean result = changeState(true);
            if (result) {
                log.debug("{} mode is activated after {} failed attempts", modeName, attempts);
            }
        }
        return false;
    }

    public boolean disable() {
        boolean result = changeState(false);
        if (result) {
            log.debug("{} mode is deactivated", this.modeName);
        }
        return result;
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public boolean isNotExpired() {
        return this.isEnabled() && modeTimer.isNotExpired();
    }

    private boolean changeState(boolean newState) {
        // compareAndSet fails when the flag already holds newState, so a repeated enable or
        // disable neither restarts the timer nor resets the counter.
        boolean result = enabled.compareAndSet(!newState, newState);
        if (result) {
            if (newState) {
                this.modeTimer.restart();
            } else {
                activationThresholdCounter.set(0);
            }
        }
        return result;
    }

    public String getModeName() {
        return modeName;
    }

    @Override
    public String toString() {
        return modeName + " is " + (enabled.get() ? "enabled" : "disabled");
    }
}
