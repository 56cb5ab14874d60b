// Stand-in for the maker's shared library (com.evsafen.common.metrics): an in-memory metric registry.
// The same kind, name and tags give back the same metric; nothing is reported anywhere.
package com.evsafen.common.metrics;

import com.evsafen.common.metrics.metric.Counter;
import com.evsafen.common.metrics.metric.Timer;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

public class Metrics {
    private static final ConcurrentMap<String, Object> METRICS = new ConcurrentHashMap<>();

    public static Builder<Counter> counter(String name) {
        return new Builder<>("counter:" + name, Counter::new);
    }

    public static Builder<Timer> timer(String name) {
        return new Builder<>("timer:" + name, Timer::new);
    }

    public static <T> Builder<Supplier<T>> gauge(String name, Supplier<T> supplier) {
        return new Builder<>("gauge:" + name, () -> supplier);
    }

    public static class Builder<M> {
        private final String name;
        private final Supplier<M> factory;
        private final Map<String, String> tags = new TreeMap<>();

        private Builder(String name, Supplier<M> factory) {
            this.name = name;
            this.factory = factory;
        }

        public Builder<M> tag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        /**
         * Marks a metric reported as the change since the last report; with no reporter it changes nothing.
         */
        public Builder<M> delta() {
            return this;
        }

        /**
         * Marks whether a report resets the metric; with no reporter it changes nothing.
         */
        public Builder<M> reset(boolean reset) {
            return this;
        }

        @SuppressWarnings("unchecked")
        public M get() {
            return (M) METRICS.computeIfAbsent(name + tags, key -> factory.get());
        }
    }
}
