package com.huawei.featurelayer.featureframework.utils.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the framework's thread pools.
 */
public class ExecutorUtil {
    private static final long KEEP_ALIVE_SECONDS = 30L;

    /**
     * A pool of one thread per processor whose threads are named "name-N" and end after 30 idle
     * seconds. Tasks run in no fixed order.
     */
    public static ThreadPoolExecutor createNormalExecutor(final String name) {
        int count = Runtime.getRuntime().availableProcessors();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(count, count, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger mCount = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, name + "-" + mCount.getAndIncrement());
                    }
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
