// Stand-in for the maker's shared library (com.evsafen.common.concurrent): a task woken on demand,
// with at most one run queued on its pool at a time.
package com.evsafen.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ReusableRunnable implements Runnable {
    private final ExecutorService executor;
    private final AtomicBoolean queued = new AtomicBoolean(false);

    protected ReusableRunnable(ExecutorService executor) {
        this.executor = executor;
    }

    protected abstract void runTask();

    public void weakup() {
        if (queued.compareAndSet(false, true)) {
            executor.execute(this);
        }
    }

    @Override
    public void run() {
        // Cleared before the task runs, so a wake-up during the run queues one more run.
        queued.set(false);
        runTask();
    }
}
