package com.evsafen.fd.trace.util;

import com.evsafen.fd.trace.TraceContext;
import com.evsafen.fd.trace.Tracer;

import java.util.concurrent.Callable;

public class Tracers {

    /**
     * Carries the caller's trace into the thread that runs the task; with no open tracer the task
     * runs as it is.
     */
    public static <T> Callable<T> wrap(Callable<T> task) {
        // The caller is read when wrap is called, not when the task runs.
        Tracer caller = Tracer.currentTracer();
        if (caller == null) {
            return task;
        }
        TraceContext context = caller.getTraceContext();
        return () -> {
            // The task runs under the caller's own context, not a child of it. The tracer closes
            // even if the task throws, which gives the worker thread its earlier MDC back.
            try (Tracer ignored = Tracer.startTracer(context)) {
                return task.call();
            }
        };
    }
}
