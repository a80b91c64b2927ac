/*
 * Caches host-to-IP lookups and performs the lookups on an executor task instead of the caller's
 * thread. resolve answers from resolvedHost while an entry is unexpired. Otherwise it queues the
 * host in toResolve and, unless a resolving task is still pending, submits this Callable and waits
 * up to the configured timeout for it. call drains the queue under submissionLock and stores each
 * result with an expiry time, using a separate lifetime for failed lookups. It resubmits itself
 * when more hosts were queued while it ran. resolvingFuture is shared between callers and the
 * task: a caller that finds it pending returns null rather than submitting another task.
 */
package org.quaterix.tcp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.quaterix.config.ProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundHostResolver implements Callable<String> {
    private static final Logger log = LoggerFactory.getLogger(BackgroundHostResolver.class);

    private static final String LOCALHOST = "127.0.0.1";
    /**
     * Maps each host to its IP and expiry time; a null IP records a failed lookup that is served
     * from cache until its invalid-result lifetime passes.
     */
    private final Map<String, HostResolutionResult> resolvedHost = Collections.synchronizedMap(new HashMap<>());
    /**
     * Hosts waiting for the next call run; only the keys are read, and repeated requests for one
     * host collapse into one entry.
     */
    private final Map<String, Long> toResolve = Collections.synchronizedMap(new HashMap<>());
    /**
     * Guards draining toResolve and the final reschedule decision, so a host queued during a run
     * is either in the drained copy or seen by the closing isEmpty check.
     */
    private final ReentrantLock submissionLock = new ReentrantLock();
    /**
     * Holds the future of the submitted resolving task, or null once a run finds nothing left to
     * resolve.
     */
    private final AtomicReference<Future<String>> resolvingFuture = new AtomicReference<>();

    private final InternalExecutorApi executor;
    private final ProxyConfig proxyConfig;

    public BackgroundHostResolver(InternalExecutorApi executor, ProxyConfig proxyConfig) {
        this.executor = executor;
        this.proxyConfig = proxyConfig;
    }

    @Override
    public String call() {
        submissionLock.lock();
        Set<String> hostsToResolve;
        try {
            // Copying and clearing under the lock means hosts queued after this point wait for the
            // next run instead of being lost mid-iteration.
            hostsToResolve = new HashSet<>(toResolve.keySet());
            toResolve.clear();
        } finally {
            submissionLock.unlock();
        }

        for (String hostToResolve : hostsToResolve) {
            String resolved = resolveHost(hostToResolve);
            if (isValidResolved(resolved)) {
                // Lifetimes are configured in seconds and stored as an absolute expiry, e.g. 300 s
                // becomes now + 300000 ms.
                saveResult(hostToResolve, resolved, TimeUnit.SECONDS.toMillis(proxyConfig.getDnsResultLifetime()));
                continue;
            }

            // Failures are cached with a null IP, so resolve returns null for them without
            // retrying until this lifetime ends.
            saveResult(hostToResolve, null, TimeUnit.SECONDS.toMillis(proxyConfig.getDnsInvalidResultLifetime()));
        }

        // Hosts queued during this run get a new task here, because the submitter saw this future
        // as not done and did not submit one itself. Otherwise the future is cleared, so a host
        // queued from now on is submitted by its caller.
        submissionLock.lock();
        try {
            if (!toResolve.isEmpty()) {
                log.debug("Rescheduling resolving");
                resolvingFuture.set(executor.submit(this, "BackgroundHostResolver"));
            } else {
                resolvingFuture.set(null);
            }
        } finally {
            submissionLock.unlock();
        }
        return null;
    }

    private boolean isValidResolved(String rawResolved) {
        String resolved = StringUtils.trimToNull(rawResolved);
        return resolved != null && !resolved.equals(LOCALHOST);
    }

    private void saveResult(String hostToResolve, String resolved, long millis) {
        resolvedHost.put(hostToResolve, new HostResolutionResult(resolved, System.currentTimeMillis() + millis));
    }

    /**
     * Returns the textual address from InetAddress.getByName; an IP literal comes back unchanged,
     * and any exception yields null.
     */
    private String resolveHost(String host) {
        try {
            log.trace("Starting resolving host {}...", host);
            String result = InetAddress.getByName(host).getHostAddress();
            log.trace("Host {} resolved to IP {}", host, result);
            return result;
        } catch (UnknownHostException e) {
            log.debug("Unknown host {}", host);
        } catch (Exception e) {
            log.debug("Unknown host {}: {}", host, e.getMessage());
        }

        return null;
    }


    /**
     * Returns null when DNS resolving is disabled in config, and also for cached failures, for
     * lookups still running and for lookups that miss the wait timeout.
     */
    public String resolve(String host) {
        if (!proxyConfig.useDnsResolving()) {
            return null;
        }
        HostResolutionResult resolved = resolvedHost.get(host);
        if (resolved == null) {
            log.trace("No result yet for host {}. To submit to resolve", host);
            return submitToResolve(host);
        }

        // An expired entry triggers a new lookup, but its old IP is still returned if no fresh
        // answer arrives in time.
        if (isExpired(resolved)) {
            log.trace("Expired result for host {}. To submit to resolve", host);
            return submitToResolve(host, resolved);
        }

        String result = resolved.getIp();
        log.trace("Cached resolved result {} for host {}", result, host);
        return result;
    }

    /**
     * Reads the cache after a wait; an expired or absent entry gives null.
     */
    private String getResolved(String host) {
        HostResolutionResult resolved = resolvedHost.get(host);
        if (resolved == null || isExpired(resolved)) {
            return null;
        }

        return resolved.getIp();
    }

    /**
     * Queues the host first, so a pending task, or the run it reschedules, picks it up even when
     * this call does not submit.
     */
    private String submitToResolve(String host) {
        submissionLock.lock();
        try {
            toResolve.put(host, System.currentTimeMillis());
        } finally {
            submissionLock.unlock();
        }

        Future<String> existFuture = resolvingFuture.get();
        if (existFuture != null && !existFuture.isDone()) {
            log.trace("Already submitted");
            return null;
        }

        // The wait is bounded by the resolving timeout in seconds; on timeout the task keeps
        // running and its result is cached for later calls.
        Future<String> result = executor.submit(this, "BackgroundHostResolver");
        resolvingFuture.set(result);
        try {
            result.get(proxyConfig.getDnsResolvingTimeout(), TimeUnit.SECONDS);

            String resolved = getResolved(host);
            if (resolved != null) {
                log.trace("Resolved result {} for host {}", resolved, host);
            }
            // Can still be null when the lookup failed and a null-IP entry was stored.
            return resolved;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
        } catch (TimeoutException e) {
            log.trace("Host resolving not finished in {} seconds",  proxyConfig.getDnsResolvingTimeout());
        }

        return null;
    }

    /**
     * For a host whose entry has expired: prefers a fresh IP, else returns the stale IP, including
     * when the fresh lookup failed or timed out.
     */
    private String submitToResolve(String host, HostResolutionResult expiredResult) {
        String actualHost = submitToResolve(host);
        if (actualHost != null) {
            return actualHost;
        }
        return expiredResult.getIp();
    }

    /**
     * The stored time is an expiry; the strict comparison keeps an entry valid up to and including
     * its expiry millisecond.
     */
    private boolean isExpired(HostResolutionResult resolved) {
        return System.currentTimeMillis() > resolved.getResolvedTime();
    }
}
