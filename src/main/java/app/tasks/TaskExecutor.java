/*
 * Provides shared static executors: a thread pool, a serial executor that feeds that pool one task
 * at a time, and a Handler for results. The static block must create the pool before the serial
 * executor, because SerialExecutor hands its tasks to threadPoolExecutor, and it makes the serial
 * executor the default. The Handler is built during class initialization without a Looper
 * argument, so the class must first be loaded on a thread that has a Looper.
 */
package app.tasks;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TaskExecutor<Params, Progress, Result> {

    private static final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Numbers threads from 1 upward across the whole process: "ImageChooserAsync #1", "#2"
            // and so on.
            return new Thread(r, "ImageChooserAsync #" + threadCount.getAndIncrement());
        }

    };

    private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>(10);

    public static final Executor threadPoolExecutor;
    public static final Executor serialExecutor;
    private static final MainHandler handler;
    private static volatile Executor defaultExecutor;

    static {
        // Keeps 5 core threads, allows up to 128, and drops idle extra threads after 1 s. With a
        // queue of 10, a 6th thread starts only once 5 tasks run and 10 wait. When 128 run and 10
        // wait, the next task is rejected with RejectedExecutionException.
        threadPoolExecutor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
                poolWorkQueue, threadFactory);
        serialExecutor = new SerialExecutor();
        handler = new MainHandler();
        defaultExecutor = serialExecutor;
    }

    // No task is ever attached to a result, so delivering one always fails.
    static void finish(TaskExecutor task, Object result) {
        throw new NullPointerException();
    }

    private static class SerialExecutor implements Executor {

        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        Runnable active;

        protected synchronized void scheduleNext() {
            // Takes the oldest waiting task; if none is left, active becomes null, so the next
            // execute call starts the chain again.
            if ((active = tasks.poll()) != null) {
                threadPoolExecutor.execute(active);
            }
        }

        @Override
        public synchronized void execute(final Runnable runnable) {
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        // This call sits in finally, so a task that throws still lets the next one
                        // start.
                        scheduleNext();
                    }
                }
            });
            // Starts a task only when none is running; otherwise the wrapper queued above is
            // picked up when the running task ends.
            if (active == null) {
                scheduleNext();
            }
        }
    }

    private static class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be an AsyncResult, and code 1 reads data[0], so data must be non-empty.
            // Codes other than 1 and 2 are ignored.
            AsyncResult result = (AsyncResult) msg.obj;
            switch (msg.what) {
                case 1:
                    finish(null, result.data[0]);
                    break;
                case 2:
                    // no task is attached to receive progress updates
                    throw new NullPointerException();
            }
        }
    }

    private static class AsyncResult<Data> {
        Data[] data;
    }
}
