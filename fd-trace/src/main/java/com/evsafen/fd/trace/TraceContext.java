/*
 * Names one span by trace id, span id, parent span id and name. A new trace draws its id from the
 * default TraceIdGenerator. Each generated span id comes from the default SpanIdGenerator, given
 * the trace id and a counter. child keeps the trace id and takes this span as parent. The no-arg
 * constructor and setters let a JSON mapper rebuild a context received from another process,
 * keeping the sender's ids.
 */
package com.evsafen.fd.trace;

import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.fd.trace.uuid.SpanIdGenerator;
import com.evsafen.fd.trace.uuid.TraceIdGenerator;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What names one span of a trace, and what travels to the next process as JSON.
 */
public class TraceContext {
    /**
     * Shared by every context in the class loader and incremented once per generated span id, so
     * two spans of one trace get different numbers.
     */
    private static final AtomicInteger SPAN_COUNTER = new AtomicInteger();

    private String traceId;
    private String spanId;
    private String parentSpanId;
    private String name;

    public TraceContext() {
    }

    /**
     * The first span of a new trace.
     */
    public TraceContext(String name) {
        this(ServiceLoader.load(TraceIdGenerator.class).getDefault().generate(), null, name);
    }

    private TraceContext(String traceId, String parentSpanId, String name) {
        this.traceId = traceId;
        this.spanId = ServiceLoader.load(SpanIdGenerator.class).getDefault()
                .generate(traceId, SPAN_COUNTER.incrementAndGet());
        this.parentSpanId = parentSpanId;
        this.name = name;
    }

    /**
     * A new span of the same trace under this one.
     */
    public TraceContext child(String name) {
        return new TraceContext(traceId, spanId, name);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    public void setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
