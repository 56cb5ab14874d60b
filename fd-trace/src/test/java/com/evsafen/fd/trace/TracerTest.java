/*
 * Checks Tracer's behaviour in three cases: a trace context sent as JSON through
 * TraceConstants.MAPPER and continued on the receiving side, nested tracers on one thread and the
 * MDC entries they set, and a task run on a pool thread through Tracers.wrap. Child contexts keep
 * the trace id and take the parent's tracer key as their parent span id.
 */
package com.evsafen.fd.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evsafen.fd.trace.util.Tracers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.slf4j.MDC;

public class TracerTest {

    @Test
    public void contextSentAsJsonContinuesTheTraceWithAChildSpan() {
        Tracer caller = Tracer.startTracer("caller");
        String json = TraceConstants.MAPPER.writeValueAsString(caller.getTraceContext());
        // Closed before the JSON is read, so the receiving side has only the JSON to go on.
        caller.close();

        TraceContext received = TraceConstants.MAPPER.readValue(json, TraceContext.class);
        assertEquals("caller", received.getName());
        Tracer callee = Tracer.startTracer(received.child("callee"));
        TraceContext context = callee.getTraceContext();
        assertEquals(caller.getTraceContext().getTraceId(), context.getTraceId());
        assertEquals(caller.getTracerKey(), context.getParentSpanId());
        assertNotEquals(caller.getTracerKey(), callee.getTracerKey());

        callee.close();

        // A tracer started from the received context itself, rather than from a child of it,
        // reuses the caller's key.
        try (Tracer same = Tracer.startTracer(received)) {
            assertEquals(caller.getTracerKey(), same.getTracerKey());
        }
    }

    @Test
    public void openTracersFillMdcAndCloseRestoresIt() {
        Tracer outer = Tracer.startTracer("outer");
        Tracer inner = Tracer.startTracer("inner");
        assertSame(inner, Tracer.currentTracer());
        // wtraceid holds the trace id both tracers share, while wtracer holds the key of the
        // innermost open tracer.
        assertEquals(outer.getTraceContext().getTraceId(), MDC.get("wtraceid"));
        assertEquals(inner.getTracerKey(), MDC.get("wtracer"));
        assertEquals(outer.getTracerKey(), inner.getTraceContext().getParentSpanId());

        inner.close();
        assertSame(outer, Tracer.currentTracer());
        assertEquals(outer.getTracerKey(), MDC.get("wtracer"));
        outer.close();
        assertNull(Tracer.currentTracer());
        assertNull(MDC.get("wtraceid"));
        assertNull(MDC.get("wtracer"));
    }

    @Test
    public void wrappedTaskCarriesTheCallersTraceToThePool() throws Exception {
        // With one worker thread, the unwrapped task in finally runs on the same thread the
        // wrapped task used.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try (Tracer caller = Tracer.startTracer("submit")) {
            assertEquals(caller.getTraceContext().getTraceId(),
                    pool.submit(Tracers.wrap(() -> MDC.get("wtraceid"))).get());
        } finally {
            // Finding no trace id here shows the wrapped task's tracer was closed when that task
            // finished.
            assertNull(pool.submit(() -> MDC.get("wtraceid")).get());
            pool.shutdown();
        }
    }
}
