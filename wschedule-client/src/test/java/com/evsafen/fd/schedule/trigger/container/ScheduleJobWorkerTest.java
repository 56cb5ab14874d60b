/*
 * Checks that stopping a ScheduleJobWorker whose task has not begun cancels that task's future. A
 * single-thread pool is first occupied by a task that waits on a latch, so the worker's task is
 * still queued when stop is called.
 */
package com.evsafen.fd.schedule.trigger.container;

import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.evsafen.fd.schedule.TriggerMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ScheduleJobWorkerTest {

    @Test
    public void stoppingAWorkerStillQueuedCancelsItsTask() throws Exception {
        ListeningExecutorService pool = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        CountDownLatch release = new CountDownLatch(1);
        // Holds the only thread for up to ten seconds, which keeps the worker's task in the queue.
        pool.submit(() -> release.await(10, TimeUnit.SECONDS));
        TriggerMessage message = new TriggerMessage();
        message.setJobName("queued.job");
        message.setTaskId(7L);
        ScheduleJobWorker worker = new ScheduleJobWorker(pool, message);
        ListenableFuture<Void> future = worker.start();
        try {
            assertTrue(worker.stop(7L, "stopped while queued"));
            assertTrue(future.isCancelled());
        } finally {
            // Releasing the latch frees the blocked thread, so shutdown can finish even when an
            // assertion fails.
            release.countDown();
            pool.shutdown();
        }
    }
}
