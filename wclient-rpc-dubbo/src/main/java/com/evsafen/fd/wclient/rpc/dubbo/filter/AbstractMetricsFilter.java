/*
 * Collects per-call Dubbo metrics for one side, consumer or provider, which a subclass passes to
 * the constructor and which becomes the middle part of every metric name. invoke builds a CacheKey
 * from the interface simple name, method, group and, on the provider side, the calling
 * application. It then looks up or creates that key's MetricContext, bumps the call count and
 * concurrency counter, and times the downstream call. Failures are sorted into business, timeout
 * or other RPC throwable counters. Two static Guava-backed maps, shared by every instance of every
 * subclass, keep contexts and throwable counters between calls.
 */
package com.evsafen.fd.wclient.rpc.dubbo.filter;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.google.common.cache.CacheBuilder;
import com.evsafen.api.pojo.Status;
import com.evsafen.common.exception.StatusCodeException;
import com.evsafen.common.metrics.Metrics;
import com.evsafen.common.metrics.metric.Counter;
import com.evsafen.common.metrics.metric.Timer;
import com.evsafen.common.util.Safes;

import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

abstract class AbstractMetricsFilter implements Filter {
    /**
     * Upper bound on entries in each of the two caches: Guava may evict entries once a map nears
     * this size, and also drops entries unused for an hour. The next call for an evicted key
     * builds a fresh entry.
     */
    private static final int MAX_METRICS_SIZE = 1024;

    // caches
    private static final ConcurrentMap<CacheKey, MetricContext> metrics = CacheBuilder
            .newBuilder().maximumSize(MAX_METRICS_SIZE).expireAfterAccess(1, TimeUnit.HOURS)
            .<CacheKey, MetricContext>build().asMap();
    /**
     * Throwable counters, keyed by the joined string built in markThrowable. That key includes the
     * metric name, so consumer and provider counters sit under different keys.
     */
    private static final ConcurrentMap<String, Counter> throwables = CacheBuilder
            .newBuilder().maximumSize(MAX_METRICS_SIZE).expireAfterAccess(1, TimeUnit.HOURS)
            .<String, Counter>build().asMap();

    /**
     * Names are built once from side; for side consumer, metricDubboTime is dubbo.consumer.Time
     * and metricDubboBizThrowable is dubbo.consumer.biz.Throwable.
     */
    private final String metricDubboTime;
    private final String metricDubboCount;
    private final String metricDubboConcurrent;
    private final String metricDubboBizThrowable;
    private final String metricDubboTimeoutThrowable;
    private final String metricDubboRpcThrowable;

    private final String metricDubboStatusCodeException;

    /**
     * Also decides in invoke whether the consumer.appName attachment is read; only the exact
     * string provider does so.
     */
    private final String side;

    public AbstractMetricsFilter(String side) {
        this.side = side;

        metricDubboTime = String.format("dubbo.%s.Time", side);
        metricDubboCount = String.format("dubbo.%s.Count", side);
        metricDubboConcurrent = String.format("dubbo.%s.Concurrent", side);
        metricDubboBizThrowable = String.format("dubbo.%s.biz.Throwable", side);
        metricDubboTimeoutThrowable = String.format("dubbo.%s.timeout.Throwable", side);
        metricDubboRpcThrowable = String.format("dubbo.%s.rpc.Throwable", side);
        metricDubboStatusCodeException =  String.format("dubbo.%s.biz.StatusCodeException", side);
    }

    /**
     * Order matters: count and concurrency are increased and the timer started before the try
     * block. The finally block stops the timer and decreases concurrency however the call ends, so
     * the concurrency counter returns to its prior value even when invoker.invoke throws.
     */
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // Calls without a group attachment are grouped under the literal default.
        String group = invocation.getAttachment("group", "default");
        String serviceType = invoker.getInterface().getSimpleName();
        String appName = null;
        // On the consumer side appName stays null. On the provider side it comes from the
        // attachment that ApplicationAttachFilter puts on outgoing consumer calls.
        if (Objects.equals(side, "provider")) {
            appName = invocation.getAttachment("consumer.appName");
        }
        CacheKey cacheKey = new CacheKey(serviceType, invocation.getMethodName(), group, Safes.of(appName));
        MetricContext metricContext = metrics.get(cacheKey);
        if (metricContext == null) {
            metrics.putIfAbsent(cacheKey, metricContext = new MetricContext(cacheKey));
        }

        metricContext.getCount().inc();

        Counter concurrent = metricContext.getConcurrent();
        concurrent.inc();
        // Started after the two increments, so the measured time covers the downstream invoke and
        // this filter's own result handling.
        Timer.Context timer = metricContext.getTime().time();

        try {
            Result result = invoker.invoke(invocation);
            // Exceptions thrown by the remote service come back inside the Result instead of being
            // thrown. They are counted here as business throwables, and the Result is returned
            // unchanged.
            if (result.hasException()) {
                Throwable throwable = result.getException();
                markThrowable(metricDubboBizThrowable, cacheKey, throwable);
                // A StatusCodeException is counted a second time under its own metric;
                // markThrowable above has already counted it whatever its type.
                markStatusCodeException(metricDubboStatusCodeException, cacheKey, throwable);
            }
            return result;
        } catch (RpcException e) {
            if (e.isTimeout()) {
                markThrowable(metricDubboTimeoutThrowable, cacheKey, e);
            } else {
                markThrowable(metricDubboRpcThrowable, cacheKey, e);
            }
            throw e;
        } finally {
            timer.stop();
            concurrent.dec();
        }
    }

    /**
     * Counts a StatusCodeException by its status, tagging result as normal when isSuccess() holds
     * and error otherwise. A null status or any other exception type records nothing. Unlike
     * markThrowable, the counter is fetched from Metrics on each call, not cached.
     */
    private void markStatusCodeException(String metricName, CacheKey cacheKey, Throwable throwable) {
        if (throwable != null && throwable instanceof StatusCodeException) {
            StatusCodeException statusCodeException = (StatusCodeException) throwable;
            Status statusCode = statusCodeException.getStatusCode();
            if (statusCode != null) {
                String result = statusCode.isSuccess() ? "normal" : "error";
                String methodName = cacheKey.getClazzName() + "." + cacheKey.getMethodName();
                Metrics.counter(metricName).delta()
                                .tag("methodName", methodName)
                                .tag("group", cacheKey.getGroup())
                                .tag("appName", cacheKey.getAppName())
                                .tag("result", result).get()
                        .inc();
            }
        }
    }

    /**
     * Increments the counter for one metric, method, exception class, group and app combination,
     * creating and caching it the first time the key is missing.
     */
    private void markThrowable(String metricName, CacheKey cacheKey, Throwable e) {
        String methodName = cacheKey.getClazzName() + "." + cacheKey.getMethodName();
        // getCanonicalName is null for anonymous and local classes, which then fall back to the
        // fixed name java.lang.Throwable.
        String exceptionName = e.getClass().getCanonicalName();
        if (exceptionName == null) {
            exceptionName = "java.lang.Throwable";
        }

        // Example: metric dubbo.provider.rpc.Throwable, interface OrderService, method query, an
        // IllegalStateException, group default and app shop give
        // dubbo.provider.rpc.Throwable|OrderService.query|java.lang.IllegalStateException|default|shop.
        String key = String.join("|", metricName, methodName, exceptionName, cacheKey.getGroup(), cacheKey.getAppName());
        Counter counter = throwables.get(key);
        if (counter == null) {
            counter = Metrics.counter(metricName).delta()
                    .tag("methodName", methodName)
                    .tag("exceptionName", exceptionName)
                    .tag("group", cacheKey.getGroup())
                    .tag("appName", cacheKey.getAppName()).get();
            throwables.putIfAbsent(key, counter);
        }
        counter.inc();
    }

    /**
     * Holds the lazily created timer and counters for one CacheKey; each is fetched from Metrics
     * the first time its getter runs. It is an inner class, so the getters read the side-specific
     * metric names of the filter instance that created it.
     */
    private class MetricContext {
        private Timer time;
        private Counter count;
        private Counter concurrent;
        private String methodName;
        private String group;
        private String appName;

        public MetricContext(CacheKey cacheKey) {
            this.methodName = cacheKey.getClazzName() + "." + cacheKey.getMethodName();
            this.group = cacheKey.getGroup();
            this.appName = cacheKey.getAppName();
        }

        public Timer getTime() {
            if (time == null) {
                time = Metrics.timer(metricDubboTime)
                        .tag("methodName", methodName)
                        .tag("group", group)
                        .tag("appName", appName).get();
            }
            return time;
        }

        public Counter getCount() {
            if (count == null) {
                count = Metrics.counter(metricDubboCount).tag("methodName", methodName).tag("group", group)
                        .tag("appName", appName).delta().get();
            }
            return count;
        }

        /**
         * Built with reset(false), unlike the call counter, which is built with delta(); invoke
         * increases it before the call and decreases it in finally.
         */
        public Counter getConcurrent() {
            if (concurrent == null) {
                concurrent = Metrics.counter(metricDubboConcurrent).tag("methodName", methodName).tag("group", group)
                        .tag("appName", appName).reset(false).get();
            }
            return concurrent;
        }


    }

    /**
     * Identifies a metric context by interface simple name, method, group and app name. equals and
     * hashCode compare all four fields and treat two nulls as equal, so the key works in the
     * static map.
     */
    private static class CacheKey {
        private final String clazzName;
        private final String methodName;
        private final String group;
        private String appName;

        public CacheKey(String clazzName, String methodName, String group, String appName) {
            this.clazzName = clazzName;
            this.methodName = methodName;
            this.group = group;
            this.appName = appName;
        }

        public String getClazzName() {
            return clazzName;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getGroup() {
            return group;
        }

        public String getAppName() {
            return appName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof CacheKey)) { return false; }

            CacheKey cacheKey = (CacheKey) o;

            if (clazzName != null ? !clazzName.equals(cacheKey.clazzName) : cacheKey.clazzName != null) { return false; }
            if (methodName != null ? !methodName.equals(cacheKey.methodName) : cacheKey.methodName != null) { return false; }
            if (group != null ? !group.equals(cacheKey.group) : cacheKey.group != null) { return false; }
            return appName != null ? appName.equals(cacheKey.appName) : cacheKey.appName == null;

        }

        @Override
        public int hashCode() {
            int result = clazzName != null ? clazzName.hashCode() : 0;
            result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
            result = 31 * result + (group != null ? group.hashCode() : 0);
            result = 31 * result + (appName != null ? appName.hashCode() : 0);
            return result;
        }
    }
}
