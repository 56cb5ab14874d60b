package com.evsafen.fd.logging.support;

import com.evsafen.fd.logging.WLogger;
import com.evsafen.fd.logging.WLoggerEvent;
import com.evsafen.fd.logging.exception.ExceptionHandler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Callers only queue events; one thread writes them to the file, which its add action flushes.
 * A full queue makes callers wait. close writes what is queued, then flushes and closes the file.
 */
public class AsyncLogger implements WLogger {
    private final RollingFileLogger target;
    private final BlockingQueue<WLoggerEvent> queue;
    private final DefaultAddAction addAction;
    private final ExceptionHandler handler;
    private final Thread writer;
    private volatile boolean closed;

    public AsyncLogger(RollingFileLogger target, int bufferSize, DefaultAddAction addAction, ExceptionHandler handler) {
        this.target = target;
        // bufferSize is the queue capacity and must be positive.
        this.queue = new ArrayBlockingQueue<>(bufferSize);
        this.addAction = addAction;
        this.handler = handler;
        this.writer = new Thread(this::drain, "wlogger-writer");
        writer.setDaemon(true);
        writer.start();
    }

    @Override
    public void write(WLoggerEvent event) {
        if (closed) {
            handler.handleEvent("The logger is closed", event);
            return;
        }
        try {
            // offer first, so a caller whose thread is interrupted can still log while there is room
            if (!queue.offer(event)) {
                queue.put(event);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            handler.handleEventException("Interrupted while queueing", e, event);
        }
    }

    private void drain() {
        // After close the loop keeps running until the queue is empty, so close loses nothing that
        // is already queued.
        while (!closed || !queue.isEmpty()) {
            try {
                WLoggerEvent event = queue.poll(100, TimeUnit.MILLISECONDS);
                if (event != null) {
                    // An empty queue marks the end of a batch, so the file is flushed whenever the
                    // writer catches up.
                    addAction.add(target, event, queue.isEmpty());
                }
            } catch (InterruptedException e) {
                // An interrupt is reported but does not stop the writer; only closed does.
                handler.handleException("The writer was interrupted", e);
            } catch (RuntimeException e) {
                handler.handleException("The writer failed", e);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            // Joined first, so target.close runs after the last write.
            writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        target.close();
    }

    /**
     * Writes each event and flushes the file after every syncSize events, and when the queue runs empty.
     */
    public static class DefaultAddAction {
        /**
         * 1 flushes after every event. With 10, a flush comes after each tenth event, or sooner
         * when the queue runs empty.
         */
        private int syncSize = 1;
        private int unflushed;

        public void setSyncSize(int syncSize) {
            this.syncSize = syncSize;
        }

        void add(RollingFileLogger target, WLoggerEvent event, boolean endOfBatch) {
            target.write(event);
            if (++unflushed >= syncSize || endOfBatch) {
                target.flush();
                unflushed = 0;
            }
        }
    }
}
