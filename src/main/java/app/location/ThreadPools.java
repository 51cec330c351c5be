/*
 * Holds one process-wide scheduled executor with four threads, created eagerly. The service
 * schedules its periodic uploads on it.
 */
package app.location;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 共享线程池。
 */
public class ThreadPools {

    private static final ThreadPools INSTANCE = new ThreadPools();

    public final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    public static ThreadPools getInstance() {
        return INSTANCE;
    }
}
