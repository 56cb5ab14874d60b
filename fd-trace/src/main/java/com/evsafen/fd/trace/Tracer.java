package com.evsafen.fd.trace;

import org.slf4j.MDC;

/**
 * An open span on the current thread. While it is open, MDC holds its trace id (wtraceid) and key
 * (wtracer) and currentTracer() returns it; close restores what was there before.
 */
public class Tracer implements AutoCloseable {
    private static final ThreadLocal<Tracer> CURRENT = new ThreadLocal<>();

    private final Span span;
    private final Tracer previous;
    private final String previousTraceId;
    private final String previousTracer;

    /**
     * Captures the open tracer and the MDC values before startTracer overwrites them, so close()
     * can restore them.
     */
    private Tracer(TraceContext context) {
        this.span = new Span(context);
        this.previous = CURRENT.get();
        this.previousTraceId = MDC.get(TraceConstants.MDC_TRACE_ID);
        this.previousTracer = MDC.get(TraceConstants.MDC_TRACER);
    }

    /**
     * Continues the given context on this thread.
     */
    public static Tracer startTracer(TraceContext context) {
        // Passing in an open tracer's context makes a new tracer with the same span id, not a
        // child.
        Tracer tracer = new Tracer(context);
        CURRENT.set(tracer);
        MDC.put(TraceConstants.MDC_TRACE_ID, context.getTraceId());
        MDC.put(TraceConstants.MDC_TRACER, tracer.getTracerKey());
        return tracer;
    }

    /**
     * A child span of the open tracer, or the first span of a new trace when none is open.
     */
    public static Tracer startTracer(String name) {
        Tracer current = CURRENT.get();
        return startTracer(current != null ? current.getTraceContext().child(name) : new TraceContext(name));
    }

    public static Tracer currentTracer() {
        return CURRENT.get();
    }

    public void record(String key, String value) {
        span.record(key, value);
    }

    public void recordThrowable(Throwable throwable) {
        span.setThrowable(throwable);
    }

    public TraceContext getTraceContext() {
        return span.getContext();
    }

    /**
     * The span id, which names this tracer in logs.
     */
    public String getTracerKey() {
        return span.getContext().getSpanId();
    }

    /**
     * Tracers must be closed in reverse order of opening, on the thread that opened them. CURRENT
     * and the MDC are per thread, and closing out of order reinstates a stale tracer.
     */
    @Override
    public void close() {
        if (previous != null) {
            CURRENT.set(previous);
        } else {
            // Removed rather than set to null, so that no ThreadLocal entry is left behind on
            // pooled threads.
            CURRENT.remove();
        }
        restore(TraceConstants.MDC_TRACE_ID, previousTraceId);
        restore(TraceConstants.MDC_TRACER, previousTracer);
    }

    private static void restore(String key, String value) {
        // A value that was absent before is removed rather than stored as null.
        if (value != null) {
            MDC.put(key, value);
        } else {
            MDC.remove(key);
        }
    }
}
