/*
 * Makes the perf collector's polling thread: named for thread dumps, at lowest priority, and a
 * daemon so it never keeps the JVM alive.
 */
package app.obrilix;

import java.util.concurrent.ThreadFactory;

public final class PerfThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "talbevo-perf-stats");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        return thread;
    }
}
