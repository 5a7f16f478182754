package com.huawei.featurelayer.featureframework.utils.concurrent;

import com.huawei.featurelayer.featureframework.utils.FLLog;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one at a time, in the order they were given, on the shared FLExecutor pool.
 */
public class FLSingleExecutor implements Executor {
    private static final String TAG = "FLSingleExecutor";

    private final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();

    private Runnable mActive;

    @Override
    public synchronized void execute(final Runnable command) {
        if (command == null) {
            FLLog.e(TAG, "execute, parma is null!");
            return;
        }
        mTasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (mActive == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        mActive = mTasks.poll();
        if (mActive != null) {
            FLExecutor.THREAD_POOL_EXECUTOR.execute(mActive);
        }
    }

    /**
     * The number of tasks still waiting; the running one is not counted.
     */
    public synchronized int getDequeTaskNum() {
        return mTasks.size();
    }
}
