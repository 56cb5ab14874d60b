// Stand-in for the maker's shared library (com.evsafen.common.metrics.metric): a timer; it counts the
// timed runs and keeps their total time.
package com.evsafen.common.metrics.metric;

import java.util.concurrent.atomic.AtomicLong;

public class Timer {
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong totalNanos = new AtomicLong();

    public Context time() {
        return new Context();
    }

    public long getCount() {
        return count.get();
    }

    public long getTotalNanos() {
        return totalNanos.get();
    }

    public class Context {
        private final long start = System.nanoTime();

        public void stop() {
            totalNanos.addAndGet(System.nanoTime() - start);
            count.incrementAndGet();
        }
    }
}
