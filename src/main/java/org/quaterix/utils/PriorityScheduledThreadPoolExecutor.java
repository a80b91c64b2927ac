/*
 * A ScheduledThreadPoolExecutor whose threads come from NameableThreadFactory("#"). decorateTask
 * wraps NamedTask submissions in PriorityFutureTaskDecorator. On the worker thread, beforeExecute
 * reads that decorator to set thread priority and name, and afterExecute resets the name. Tasks
 * without a decorator run at normal priority with the name left as is.
 */
package org.quaterix.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

class PriorityScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    PriorityScheduledThreadPoolExecutor(int corePoolSize) {
        super(corePoolSize, new NameableThreadFactory("#"));
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
        // The runnable here is what the caller submitted, such as a NamedRunnable, so its name and
        // priority are copied into the queued object before scheduling.
        if (runnable instanceof NamedTask) {
            return super.decorateTask(runnable, wrapTask((NamedTask) runnable, task));
        }
        return super.decorateTask(runnable, task);
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> task) {
        if (callable instanceof NamedTask) {
            return super.decorateTask(callable, wrapTask((NamedTask) callable, task));
        }
        return super.decorateTask(callable, task);
    }

    private <V> PriorityFutureTaskDecorator<V> wrapTask(NamedTask executable, RunnableScheduledFuture<V> task) {
        return new PriorityFutureTaskDecorator<>(task, executable.getPriority(), executable.getName());
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        int priority = Thread.NORM_PRIORITY;
        String taskName = null;
        if (runnable instanceof PriorityFutureTaskDecorator) {
            PriorityFutureTaskDecorator<?> taskDecorator = (PriorityFutureTaskDecorator<?>) runnable;
            // A priority outside MIN_PRIORITY to MAX_PRIORITY (1 to 10) falls back to normal,
            // since Thread.setPriority would throw IllegalArgumentException for it.
            if (taskDecorator.getPriority() >= Thread.MIN_PRIORITY
                    && taskDecorator.getPriority() <= Thread.MAX_PRIORITY) {
                priority = taskDecorator.getPriority();
            }
            taskName = taskDecorator.getTaskName();
        }
        // Priority is changed only when it differs, and the thread then yields the CPU once.
        if (thread.getPriority() != priority) {
            thread.setPriority(priority);
            Thread.yield();
        }
        // Only decorated tasks rename the thread; others keep its current name.
        if (taskName != null) {
            setCustomThreadName(thread, taskName);
        }
        super.beforeExecute(thread, runnable);
    }

    private void setCustomThreadName(Thread thread, String taskName) {
        if (thread instanceof NameableThreadFactory.NameableThread) {
            ((NameableThreadFactory.NameableThread) thread).setNameForTask(taskName);
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // afterExecute runs on the same worker thread, so currentThread is the thread renamed in
        // beforeExecute. The reset also runs for unnamed tasks.
        super.afterExecute(r, t);
        resetCustomThreadName();
    }

    private void resetCustomThreadName() {
        Thread thread = Thread.currentThread();
        if (thread instanceof NameableThreadFactory.NameableThread) {
            ((NameableThreadFactory.NameableThread) thread).resetName();
        }
    }

}
