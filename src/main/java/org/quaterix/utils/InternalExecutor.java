/*
 * Implements InternalExecutorApi on top of PriorityScheduledThreadPoolExecutor. Every submitted
 * task is wrapped in a NamedRunnable or NamedCallable with TaskParams, so the pool can name worker
 * threads and set their priority per task. A task's name is its description plus "-" and the log
 * mark when one is given; for example "Poll" with mark "A" becomes "Poll-A".
 */
package org.quaterix.utils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.quaterix.tcp.InternalExecutorApi;

public class InternalExecutor implements InternalExecutorApi {
    private final PriorityScheduledThreadPoolExecutor pool;

    public InternalExecutor(int threadCount) {
        this.pool = new PriorityScheduledThreadPoolExecutor(threadCount);
    }

    @Override
    public ScheduledExecutorService getPool() {
        return pool;
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long delay, TimeUnit unit,
            String description, String logMark) {
        // Periodic tasks are single-instance, so their name gets no hash suffix. The first run
        // starts immediately (initial delay 0), and delay then separates the end of one run from
        // the start of the next.
        TaskParams taskParams = TaskParams.normPriority(description + (logMark != null ? "-" + logMark : ""), true);
        taskParams.setLogMark(logMark);
        return pool.scheduleWithFixedDelay(new NamedRunnable(command, taskParams), 0, delay, unit);
    }

    @Override
    public Future<?> submit(Runnable task, String description, String logMark, boolean singleInstance) {
        TaskParams taskParams = TaskParams.normPriority(description + (logMark != null ? "-" + logMark : ""),
                singleInstance);
        taskParams.setLogMark(logMark);
        return pool.submit(new NamedRunnable(task, taskParams));
    }

    @Override
    public <V> Future<V> submit(Callable<V> task, String description) {
        // Callables get normal priority, a hash-suffixed name and no log mark.
        return pool.submit(new NamedCallable<V>(task, TaskParams.of(description)));
    }

    @Override
    public List<Runnable> shutdownNow() {
        return pool.shutdownNow();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return pool.awaitTermination(timeout, unit);
    }
}
