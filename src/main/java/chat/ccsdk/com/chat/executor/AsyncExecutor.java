package chat.ccsdk.com.chat.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread; IO work goes to one thread, in order.
 */
public class AsyncExecutor {

    public enum ThreadMode {
        IO
    }

    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Every mode goes to the one IO thread, so tasks run one at a time in the order they were
     * submitted.
     */
    public static void execute(ThreadMode mode, Runnable runnable) {
        IO_EXECUTOR.execute(runnable);
    }
}
