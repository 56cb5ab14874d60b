/*
 * Holds what one span collects: the context it was opened with, named string values and the last
 * throwable, each written only through package-private methods.
 */
package com.evsafen.fd.trace;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one tracer records while it is open: its context, values and a throwable.
 */
public class Span {
    private final TraceContext context;
    /**
     * Insertion order is kept and a repeated key replaces its value in place; the getter hands out
     * this live map, so iterating it needs a lock on the map.
     */
    private final Map<String, String> records = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile Throwable throwable;

    Span(TraceContext context) {
        this.context = context;
    }

    void record(String key, String value) {
        records.put(key, value);
    }

    void setThrowable(Throwable throwable) {
        this.throwable = throwable;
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
}
