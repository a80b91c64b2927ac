/*
 * Wraps a Runnable with the same steps as NamedCallable. While it runs, the log mark goes into the
 * SLF4J MDC under "MARK", and any throwable is logged and rethrown. Name and priority are exposed
 * so the executor can rename the worker thread and set its priority.
 */
package org.quaterix.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class NamedRunnable implements Runnable, NamedTask {
    private static final Logger log = LoggerFactory.getLogger(NamedRunnable.class);

    private final Runnable original;
    private final String name;
    private final String logMark;
    private final int priority;

    public NamedRunnable(Runnable original, TaskParams taskParams) {
        this.original = original;
        this.name = taskParams.formatTaskName(original.hashCode());
        priority = taskParams.getPriority();
        logMark = taskParams.getLogMark();
    }

    @Override
    public void run() {
        if (logMark != null) {
            MDC.put("MARK", logMark);
        }
        try {
            // For a periodic task, an exception rethrown here makes the scheduled executor
            // suppress all of that task's later runs.
            original.run();
        } catch (Throwable e) {
            log.error("UncaughtException in thread {}", Thread.currentThread().getName(), e);
            throw e;
        } finally {
            if (logMark != null) {
                // Removal is in finally, so the mark is cleared even when the task throws.
                MDC.remove("MARK");
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPriority() {
        return priority;
    }

}
