/*
 * Creates the pool's worker threads as NameableThread instances. Each is named with the prefix and
 * a zero-padded counter, made non-daemon and given normal priority. The factory also installs an
 * uncaught-exception handler that logs. The executor later renames these threads per task through
 * setNameForTask and resetName.
 */
package org.quaterix.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameableThreadFactory implements ThreadFactory {

    private static final Logger logErrors = LoggerFactory.getLogger(NameableThreadFactory.class);

    /**
     * Counts up from 1 for as long as the factory lives, so thread numbers are never reused.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;
    private final CoreUncaughtExceptionHandler coreUncaughtExceptionHandler;

    NameableThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
        this.coreUncaughtExceptionHandler = new CoreUncaughtExceptionHandler();
    }

    @Override
    public Thread newThread(Runnable r) {
        int threadNumber = this.threadNumber.getAndIncrement();
        // Numbers below 10 get a leading zero: with prefix "#" the names run "#01" to "#09", then
        // "#10" and "#100". Each shows "#01 (not used)" until its first task.
        Thread t = new NameableThread(r, namePrefix + (threadNumber >= 10 ? "" : "0") + threadNumber);
        // This sets the JVM-wide default handler rather than one per thread, so it covers every
        // thread without its own handler; it is reassigned on every call.
        Thread.setDefaultUncaughtExceptionHandler(coreUncaughtExceptionHandler);
        // A new thread inherits daemon status and priority from the thread that creates it; both
        // are forced back to fixed values here.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
        }
        return t;
    }

    public static class CoreUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // ThreadDeath is ignored; any other throwable is both logged and printed to standard
            // error.
            if (!(e instanceof ThreadDeath)) {
                logErrors.error("uncaughtException", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows "<name> (not used)" until its first task runs. The last task's name is cached in a plain
     * HashMap that is only touched from beforeExecute on this same thread.
     */
    static class NameableThread extends Thread {
        private final Map<String, String> names = new HashMap<>();
        private final String initialName;

        NameableThread(Runnable target, String initialName) {
            super(target, initialName + " (not used)");
            this.initialName = initialName;
        }

        /**
         * The cache holds at most one entry, because a different task name clears it. Repeated
         * runs of the same task reuse the built string, for example "#01" plus "Poll-A" gives "#01
         * Poll-A". A null name leaves the current name unchanged.
         */
        void setNameForTask(String taskName) {
            if (taskName != null) {
                String cachedName = names.get(taskName);
                if (cachedName != null) {
                    setName(cachedName);
                } else {
                    names.clear();
                    setName(names.computeIfAbsent(taskName, s -> initialName + " " + s));
                }
            }
        }

        /**
         * After the first task the " (not used)" suffix is gone for good, since this restores the
         * bare initial name.
         */
        void resetName() {
            setName(initialName);
        }

    }

}
