/*
 * Wraps a scheduled task to attach a priority and a name that beforeExecute can read. Every
 * RunnableScheduledFuture method delegates to the wrapped task. Because compareTo also delegates,
 * the queue still orders tasks by trigger time. The priority only changes the worker thread's
 * priority while the task runs, not its place in the queue.
 */
package org.quaterix.utils;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class PriorityFutureTaskDecorator<V> implements RunnableScheduledFuture<V> {
    private final RunnableScheduledFuture<V> originalTask;
    private final int taskPriority;
    private final String taskName;

    public PriorityFutureTaskDecorator(RunnableScheduledFuture<V> originalTask, int taskPriority, String taskName) {
        this.originalTask = originalTask;
        this.taskPriority = taskPriority;
        this.taskName = taskName;
    }

    public int getPriority() {
        return taskPriority;
    }

    public String getTaskName() {
        return taskName;
    }

    @Override
    public boolean isPeriodic() {
        return originalTask.isPeriodic();
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return originalTask.getDelay(unit);
    }

    /**
     * The order comes from the wrapped task's delay only; two tasks due together are not reordered
     * by priority.
     */
    @Override
    public int compareTo(Delayed o) {
        return originalTask.compareTo(o);
    }

    @Override
    public void run() {
        // Running, cancelling and result retrieval all act on the wrapped task, so its Future
        // state is the one callers observe.
        originalTask.run();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return originalTask.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return originalTask.isCancelled();
    }

    @Override
    public boolean isDone() {
        return originalTask.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return originalTask.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return originalTask.get(timeout, unit);
    }
}
