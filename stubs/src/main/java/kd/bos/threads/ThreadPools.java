/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): thread pools whose tasks carry the request context.
 */
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String poolName, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, coreSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, poolName + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        return (task, rc) -> executor.execute(() -> {
            RequestContext.set(rc);
            task.run();
        });
    }
}
