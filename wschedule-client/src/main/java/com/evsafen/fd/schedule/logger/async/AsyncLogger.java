/*
 * Decorator that queues LoggerMessage batches and forwards them to a wrapped BaseLogger from a
 * shared executor. log only enqueues and calls weakup; runTask drains the queue in batches until
 * it is empty. All instances share one static thread pool sized from the processor count.
 */
package com.evsafen.fd.schedule.logger.async;

import com.google.common.collect.Lists;
import com.evsafen.common.concurrent.ManagedExecutors;
import com.evsafen.common.concurrent.ReusableRunnable;
import com.evsafen.fd.schedule.LoggerMessage;
import com.evsafen.fd.schedule.logger.BaseLogger;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;

class AsyncLogger extends ReusableRunnable implements BaseLogger {
    private static final ExecutorService EXECUTOR;
    private final BaseLogger logger;
    private final BlockingQueue<LoggerMessage> queue;

    static {
        int processors = Runtime.getRuntime().availableProcessors();
        // With 8 processors Math.min gives 2; with 1 processor it gives 1.
        EXECUTOR = ManagedExecutors.newCachedThreadPool(Math.min(processors, 2), 1024, "wschedule-async-log");
    }

    AsyncLogger(BaseLogger logger) {
        super(EXECUTOR);
        this.logger = logger;
        queue = new LinkedBlockingDeque<>();
    }

    @Override
    protected void runTask() {
        while (!queue.isEmpty()) {
            // The size snapshot bounds this batch; records added during the drain are taken by the
            // next loop pass.
            int size = queue.size();
            List<LoggerMessage> list = Lists.newArrayListWithCapacity(size);
            int drained = queue.drainTo(list, size);
            if (drained > 0) {
                logger.log(list);
            }
        }
    }

    @Override
    public void log(List<LoggerMessage> records) {
        boolean offer = queue.addAll(records);
        if (offer) {
            weakup();
        }
    }
}
