/*
 * Lazily builds one shared cached thread pool named pool-ai-cvp and returns it to every caller;
 * synchronized get keeps concurrent first calls from building two pools.
 */
package kd.ai.cvp.utils;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ThreadUtils {

    private static final String POOL_NAME = "pool-ai-cvp";

    private static ThreadPool threadPool = null;

    private ThreadUtils(){
    }

    /**
     * 获取线程池
     *
     * @return 线程池对象
     */
    public synchronized static ThreadPool get() {
        if (threadPool == null) {
            threadPool = ThreadPools.newCachedThreadPool(POOL_NAME, 5, 200);
        }
        return threadPool;
    }
}
