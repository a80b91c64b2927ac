/*
 * Abstracts a shared task executor in which every task carries a text description. The shorter
 * default overloads fill in a null tag and disable timeout logging, then delegate to the full
 * submit and scheduleWithFixedDelay methods. The interface also exposes the underlying scheduled
 * pool and the shutdown and termination calls.
 */
package org.quaterix.tcp;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface InternalExecutorApi {
    ScheduledExecutorService getPool();

    /**
     * Takes only an initial delay and a unit; no separate period parameter is passed.
     */
    ScheduledFuture<?> scheduleWithFixedDelay(
            Runnable command, long initialDelay, TimeUnit unit, String taskDescription, String tag);

    default ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, TimeUnit unit, String taskDescription) {
        return scheduleWithFixedDelay(command, initialDelay, unit, taskDescription, null);
    }

    /**
     * The tag and the withTimeoutLogging flag are the extra options that the default overloads
     * below fill with null and false.
     */
    Future<?> submit(Runnable task, String taskDescription, String tag, boolean withTimeoutLogging);

    default Future<?> submit(Runnable task, String taskDescription, boolean withTimeoutLogging) {
        return submit(task, taskDescription, null, withTimeoutLogging);
    }

    default Future<?> submit(Runnable task, String taskDescription) {
        return submit(task, taskDescription, null, false);
    }

    <V> Future<V> submit(Callable<V> task, String taskDescription);

    List<Runnable> shutdownNow();

    boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
}
