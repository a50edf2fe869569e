/*
 * Stand-in for the IntelliJ Platform: the application's shared thread pools.
 */
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AppExecutorUtil {
    /**
     * Scheduled tasks run on this one thread, while the platform runs them on pooled threads.
     */
    private static final ScheduledExecutorService SCHEDULED = Executors.newScheduledThreadPool(1, r -> daemon(r, "scheduled"));
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> daemon(r, "pooled"));

    private AppExecutorUtil() {
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, "App " + name + " thread");
        t.setDaemon(true);
        return t;
    }

    public static ScheduledExecutorService getAppScheduledExecutorService() { return SCHEDULED; }

    public static ExecutorService getAppExecutorService() { return POOL; }
}
