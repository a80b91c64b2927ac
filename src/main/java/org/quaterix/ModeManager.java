/*
 * Hands out one shared cool-down Mode per ip and port pair, created lazily with the timeout and
 * threshold from the config, or from the ProxyConfig defaults when no config is given.
 */
package org.quaterix;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.quaterix.config.ProxyConfig;

public class ModeManager {

    private final SettingsManager settings;

    /**
     * Keyed by ip, then by port; both levels are concurrent maps, so the lock-free lookup in
     * getCoolDownMode can read them while another thread inserts.
     */
    private final Map<String, Map<Integer, Mode>> coolDownModes = new ConcurrentHashMap<>();
    private final ReentrantLock coolDownModeLock = new ReentrantLock();
    private final long coolDownModeTimeout;
    private final int coolDownModeCounter;


    public ModeManager(ProxyConfig proxyConfig, SettingsManager settings) {
        this.coolDownModeTimeout = proxyConfig != null
                ? proxyConfig.getCoolDownModeTimeout()
                : ProxyConfig.DEFAULT_COOL_DOWN_MODE_TIMEOUT;
        this.coolDownModeCounter = proxyConfig != null
                ? proxyConfig.getCoolDownModeCounter()
                : ProxyConfig.DEFAULT_COOL_DOWN_MODE_COUNTER;
        this.settings = settings;
    }

    public Mode getCoolDownMode(String ip, int port) {
        // getOrDefault with an empty map avoids a null check when the ip is not yet known; a hit
        // here returns without taking the lock.
        Mode mode = coolDownModes.getOrDefault(ip, Collections.emptyMap()).get(port);
        if (mode != null) {
            return mode;
        }

        // Create under the lock so that concurrent callers for the same ip and port share one mode.
        coolDownModeLock.lock();
        try {
            // Double-check under the lock.
            Mode modeAgain = coolDownModes.getOrDefault(ip, Collections.emptyMap()).get(port);
            if (modeAgain != null) {
                return modeAgain;
            }

            // Create a new mode.
            Mode newMode = new Mode(ip + ":" + port, coolDownModeTimeout, coolDownModeCounter);
            // computeIfAbsent creates the inner map only on the first port seen for this ip.
            coolDownModes.computeIfAbsent(ip, s -> new ConcurrentHashMap<>()).put(port, newMode);
            return newMode;

        } finally {
            coolDownModeLock.unlock();
        }
    }
}
