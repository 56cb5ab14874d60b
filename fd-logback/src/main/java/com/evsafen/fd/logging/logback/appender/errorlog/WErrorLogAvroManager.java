/*
 * Collects error log events from the appender in a bounded queue. A single daemon batcher thread
 * turns them into batches and hands each batch to a small pool of reporter threads. Delivery of
 * every batch goes through one shared Flume RpcClient under the manager's lock. That client is
 * created lazily and replaced after a failure. stop ends the batcher first, which flushes what is
 * queued, then waits for the reporters, and only then closes the client.
 */
package com.evsafen.fd.logging.logback.appender.errorlog;

import ch.qos.logback.core.spi.ContextAware;

import com.evsafen.common.concurrent.ManagedExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.flume.Event;
import org.apache.flume.api.RpcClient;
import org.apache.flume.api.RpcClientFactory;

/**
 * Queues events and sends them to the Flume agents in batches, by size or once the reporting window
 * has passed, through Flume's Avro RpcClient failing over between the agents. Problems are reported
 * through the appender's status.
 */
class WErrorLogAvroManager {
    private final Properties clientProperties;
    private final int batchSize;
    /**
     * Milliseconds from a batch's first event until it is sent even if not full.
     */
    private final long reportingWindow;
    /**
     * Bounded by managerQueueSize; send never waits on it.
     */
    private final BlockingQueue<Event> queue;
    private final ExecutorService reporters;
    private final ContextAware appender;
    private final Thread batcher;
    /**
     * Volatile because send, stop and the batcher thread read and write it from different threads.
     */
    private volatile boolean stopped;
    /**
     * Guarded by this: deliver and stop touch it only while holding the lock.
     */
    private RpcClient client;

    private WErrorLogAvroManager(Properties clientProperties, int batchSize, int managerQueueSize, long reportingWindow,
                                 int reporterMaxThreadPoolSize, int reporterMaxQueueSize, ContextAware appender) {
        this.clientProperties = clientProperties;
        this.batchSize = batchSize;
        this.reportingWindow = reportingWindow;
        this.queue = new ArrayBlockingQueue<>(managerQueueSize);
        this.reporters = ManagedExecutors.newCachedThreadPool(reporterMaxThreadPoolSize, reporterMaxQueueSize,
                "errorlog-reporter");
        this.appender = appender;
        // The batcher is a daemon thread started in the constructor, so a manager is working as
        // soon as create returns.
        this.batcher = new Thread(this::batch, "errorlog-batcher");
        batcher.setDaemon(true);
        batcher.start();
    }

    /**
     * Builds Flume failover client properties: two agents give hosts = h0 h1, with hosts.h0 and
     * hosts.h1 set to each agent's host:port in list order.
     */
    static WErrorLogAvroManager create(List<WRemoteErrorLogAgent> agents, Properties overrideProperties,
                                       Integer batchSize, Integer managerQueueSize, Long reportingWindow,
                                       Integer reporterMaxThreadPoolSize, Integer reporterMaxQueueSize,
                                       ContextAware appender) {
        Properties properties = new Properties();
        properties.setProperty("client.type", "default_failover");
        StringBuilder hosts = new StringBuilder();
        for (int i = 0; i < agents.size(); i++) {
            String host = "h" + i;
            hosts.append(i == 0 ? "" : " ").append(host);
            properties.setProperty("hosts." + host, agents.get(i).toString());
        }
        properties.setProperty("hosts", hosts.toString());
        // Override properties are applied last, so they replace any generated entry with the same
        // key.
        properties.putAll(overrideProperties);
        return new WErrorLogAvroManager(properties, batchSize, managerQueueSize, reportingWindow,
                reporterMaxThreadPoolSize, reporterMaxQueueSize, appender);
    }

    void send(Event event) {
        // offer does not block, so a logging thread is never held up; an event is dropped with a
        // warning when the queue is full or the manager is stopped.
        if (stopped || !queue.offer(event)) {
            appender.addWarn("Error log queue is full or stopped, event dropped");
        }
    }

    /**
     * The join returns only after the batcher has emptied the queue and handed its last batch to
     * the reporters; those get up to ten seconds to finish.
     */
    void stop() {
        stopped = true;
        try {
            batcher.join();
            reporters.shutdown();
            reporters.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Taking the lock waits for any deliver still running before the client is closed.
        synchronized (this) {
            if (client != null) {
                client.close();
                client = null;
            }
        }
    }

    private void batch() {
        List<Event> events = new ArrayList<>(batchSize);
        long windowEnd = 0;
        // The loop goes on after stop until the queue is empty, so events queued before stop are
        // still sent.
        while (!stopped || !queue.isEmpty()) {
            try {
                // With an empty batch the poll waits 100 ms; otherwise it waits until the window
                // ends, held between 1 and 100 ms. For example, with a window of 1000 ms and 50 ms
                // left it waits 50, and past the end it waits 1.
                long wait = events.isEmpty() ? 100 : Math.max(1, Math.min(100, windowEnd - System.currentTimeMillis()));
                Event event = queue.poll(wait, TimeUnit.MILLISECONDS);
                if (event != null) {
                    if (events.isEmpty()) {
                        // The window starts at the first event of each batch, not at the previous
                        // send.
                        windowEnd = System.currentTimeMillis() + reportingWindow;
                    }
                    events.add(event);
                }
            } catch (InterruptedException e) {
                // An interrupt is treated as stop: the loop then drains what is queued and ends.
                stopped = true;
            }
            // A batch goes out when full, or when it holds events and either its window has passed
            // or the manager is stopping.
            if (events.size() >= batchSize || (!events.isEmpty() && (System.currentTimeMillis() >= windowEnd || stopped))) {
                report(events);
                // A new list is made for the next batch because the reporter keeps the one it was
                // given.
                events = new ArrayList<>(batchSize);
            }
        }
    }

    private void report(List<Event> events) {
        try {
            // A rejected batch is dropped with a warning instead of blocking the batcher.
            reporters.execute(() -> deliver(events));
        } catch (RejectedExecutionException e) {
            appender.addWarn("Error log reporters are busy, " + events.size() + " events dropped");
        }
    }

    /**
     * Synchronized, so at most one batch is sent at a time whatever the pool size, and the shared
     * client is never used by two threads at once.
     */
    private synchronized void deliver(List<Event> events) {
        try {
            // The client is made on first use and again whenever the last one was closed or is no
            // longer active.
            if (client == null || !client.isActive()) {
                client = RpcClientFactory.getInstance(clientProperties);
            }
            client.appendBatch(events);
        } catch (Exception e) {
            appender.addError("Cannot send " + events.size() + " events to the Flume agents", e);
            // After a failure the batch is lost and the client is closed, so the next batch starts
            // with a new one.
            if (client != null) {
                client.close();
                client = null;
            }
        }
    }
}
