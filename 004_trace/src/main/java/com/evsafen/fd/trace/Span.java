package com.evsafen.fd.trace;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one tracer records while it is open: its context, values, a throwable, and its times.
 */
public class Span {
    private final TraceContext context;
    private final long startTime = System.currentTimeMillis();
    private final Map<String, String> records = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile Throwable throwable;
    private volatile long endTime;

    Span(TraceContext context) {
        this.context = context;
    }

    void record(String key, String value) {
        records.put(key, value);
    }

    void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    void finish() {
        endTime = System.currentTimeMillis();
    }

    public TraceContext getContext() {
        return context;
    }

    public Map<String, String> getRecords() {
        return records;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
