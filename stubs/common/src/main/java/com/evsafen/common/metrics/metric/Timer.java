// Stand-in for the maker's shared library (com.evsafen.common.metrics.metric): a timer; it counts the
// timed runs.
package com.evsafen.common.metrics.metric;

import java.util.concurrent.atomic.AtomicLong;

public class Timer {
    private final AtomicLong count = new AtomicLong();

    public Context time() {
        return new Context();
    }

    public long getCount() {
        return count.get();
    }

    public class Context {
        public void stop() {
            count.incrementAndGet();
        }
    }
}
