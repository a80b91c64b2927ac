/*
 * Wraps a Callable so that, while it runs, its log mark sits in the SLF4J MDC under "MARK". Any
 * throwable is logged with the thread name and rethrown. Name and priority are exposed through
 * NamedTask so the executor can read them when decorating the task.
 */
package org.quaterix.utils;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class NamedCallable<V> implements Callable<V>, NamedTask {
    private static final Logger log = LoggerFactory.getLogger(NamedCallable.class);

    private final Callable<V> original;
    private final String name;
    private final int priority;

    private final String logMark;

    public NamedCallable(Callable<V> original, TaskParams taskParams) {
        this.original = original;
        // The name is fixed once, from the wrapped task's hashCode; names that are not
        // single-instance end in "@" and the hex hash.
        this.name = taskParams.formatTaskName(original.hashCode());
        logMark = taskParams.getLogMark();
        priority = taskParams.getPriority();
    }

    @Override
    public V call() throws Exception {
        // The MDC is only touched when a mark exists, and the finally block removes it so a pooled
        // thread does not carry the mark into its next task.
        if (logMark != null) {
            MDC.put("MARK", logMark);
        }
        try {
            return original.call();
        } catch (Throwable e) {
            log.error("UncaughtException in thread {}", Thread.currentThread().getName(), e);
            throw e;
        } finally {
            if (logMark != null) {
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
