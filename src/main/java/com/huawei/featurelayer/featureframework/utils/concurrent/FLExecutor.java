/*
 * Hands tasks to one shared thread pool that is created when the class loads, with no ordering
 * guaranteed between tasks. executeTask wraps each task so that its start, its end and the elapsed
 * time are logged under the task name plus a process-wide counter. Null input is logged as an
 * error and dropped rather than thrown.
 */
package com.huawei.featurelayer.featureframework.utils.concurrent;

import android.os.SystemClock;

import com.huawei.featurelayer.featureframework.utils.FLLog;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 不保证有序性
 *
 */
public class FLExecutor implements Executor {
    public final static ThreadPoolExecutor THREAD_POOL_EXECUTOR;

    private static final String TAG = "FLExecutor";

    static {
        // Built once in the static initializer and shared by every caller of this class.
        THREAD_POOL_EXECUTOR = ExecutorUtil.createNormalExecutor("FLExecutor");

    }

    private FLExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        if(command == null){
            FLLog.e(TAG,"execute, parma is null!");
            return;
        }
        THREAD_POOL_EXECUTOR.execute(command);
    }


    public static void executeTask(Runnable command,String taskName) {
        if(command == null||taskName == null){
            FLLog.e(TAG,"executeTask, parma is null!");
            return;
        }
        RunnableWrapper runnableWrapper = new RunnableWrapper(command,taskName);
        THREAD_POOL_EXECUTOR.execute(runnableWrapper);
    }

    private static final class RunnableWrapper implements Runnable {

        private final Runnable mRunnable;
        private final String mFlag;
        /**
         * Shared by all wrappers; because incrementAndGet runs before the value is first used, ids
         * start at 2, so the first task named load is tagged load#2#.
         */
        private static final AtomicLong sTaskId = new AtomicLong(1);

        private RunnableWrapper(Runnable runnable,String taskName) {
            this.mRunnable = runnable;
            final long id = sTaskId.incrementAndGet();
            mFlag = taskName + "#" + id + "#";
        }

        @Override
        public void run() {
            // elapsedRealtime is monotonic, so the cost is not skewed by wall-clock changes; if
            // the task throws, the end line is never logged.
            final long start = SystemClock.elapsedRealtime();
            FLLog.d(TAG,"begin runnable:"+mFlag);
            mRunnable.run();
            final long end = SystemClock.elapsedRealtime();
            FLLog.d(TAG,"end runnable:"+mFlag + ",cost time:" + (end - start));
        }
    }
}
