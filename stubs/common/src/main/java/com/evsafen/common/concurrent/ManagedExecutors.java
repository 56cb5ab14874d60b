// Stand-in for the maker's shared library (com.evsafen.common.concurrent): named thread pools.
package com.evsafen.common.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ManagedExecutors {

    public static ExecutorService newCachedThreadPool(int maxThreads, int queueSize, String name) {
        return newCachedThreadPool(0, maxThreads, queueSize, name);
    }

    /**
     * A queue size of 0 hands each task straight to a thread, so a full pool rejects the task.
     */
    public static ExecutorService newCachedThreadPool(int coreThreads, int maxThreads, int queueSize, String name) {
        BlockingQueue<Runnable> queue = queueSize == 0 ? new SynchronousQueue<>() : new LinkedBlockingQueue<>(queueSize);
        return new ThreadPoolExecutor(coreThreads, maxThreads, 60L, TimeUnit.SECONDS, queue, threadFactory(name));
    }

    static ThreadFactory threadFactory(String name) {
        AtomicInteger index = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + index.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
