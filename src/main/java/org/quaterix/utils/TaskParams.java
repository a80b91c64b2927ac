/*
 * Describes one task for the executor. Name, thread priority and the single-instance flag are
 * fixed at construction; the log mark can be set afterwards. Static factories give minimum, normal
 * or maximum thread priority. formatTaskName builds the display name that NamedRunnable and
 * NamedCallable store.
 */
package org.quaterix.utils;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class TaskParams {
    private final String taskName;
    private final int priority;
    private final boolean singleInstance;

    /**
     * Set after construction; null means NamedRunnable and NamedCallable leave the MDC untouched.
     */
    private String logMark;

    private TaskParams(String taskName, int priority, boolean singleInstance) {
        // Null, empty or whitespace-only names fail with a NullPointerException; a valid name is
        // stored untrimmed.
        Objects.requireNonNull(StringUtils.trimToNull(taskName), "taskName should not be null or blank");
        this.taskName = taskName;
        this.priority = priority;
        this.singleInstance = singleInstance;
    }

    /**
     * Same as normPriority: normal priority and not single-instance, so the name gets a hash
     * suffix.
     */
    public static TaskParams of(String taskName) {
        return normPriority(taskName);
    }

    public static TaskParams normPriority(String taskName) {
        return normPriority(taskName, false);
    }

    public static TaskParams normPriority(String taskName, boolean singleInstance) {
        return new TaskParams(taskName, Thread.NORM_PRIORITY, singleInstance);
    }

    public static TaskParams minPriority(String taskName) {
        return minPriority(taskName, false);
    }

    public static TaskParams minPriority(String taskName, boolean singleInstance) {
        return new TaskParams(taskName, Thread.MIN_PRIORITY, singleInstance);
    }

    public static TaskParams maxPriority(String taskName) {
        return maxPriority(taskName, false);
    }

    public static TaskParams maxPriority(String taskName, boolean singleInstance) {
        return new TaskParams(taskName, Thread.MAX_PRIORITY, singleInstance);
    }

    public int getPriority() {
        return priority;
    }

    public String formatTaskName(int taskHashCode) {
        // Example: "Poll-A" with hash 255 gives "Poll-A@ff" when not single-instance, and just
        // "Poll-A" when single-instance.
        return taskName + (singleInstance ? "" : "@" + Integer.toHexString(taskHashCode));
    }

    public String getLogMark() {
        return logMark;
    }

    public void setLogMark(String logMark) {
        this.logMark = logMark;
    }
}
