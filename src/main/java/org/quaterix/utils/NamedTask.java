/*
 * Lets the executor read a task's display name and thread priority when it decorates the task.
 */
package org.quaterix.utils;

public interface NamedTask {
    String getName();

    int getPriority();
}
