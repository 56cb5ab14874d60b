// Stand-in for the maker's shared library (com.evsafen.common.metrics.metric): a counter.
package com.evsafen.common.metrics.metric;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {
    private final AtomicLong count = new AtomicLong();

    public void inc() {
        count.incrementAndGet();
    }

    public void dec() {
        count.decrementAndGet();
    }

    public long getCount() {
        return count.get();
    }
}
