// Stand-in for the platform's thread pools: the task runs at once on the calling thread; a failure is only logged.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            logger.error(taskName + " failed", e);
        }
    }
}
