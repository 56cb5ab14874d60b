package com.evsafen.fd.trace;

import com.evsafen.common.json.JsonMapper;

public class TraceConstants {
    /**
     * Writes and reads trace contexts carried between processes.
     */
    public static final JsonMapper MAPPER = new JsonMapper();

    /**
     * The MDC keys under which Tracer puts the trace id and the tracer key while a tracer is open.
     */
    public static final String MDC_TRACE_ID = "wtraceid";
    public static final String MDC_TRACER = "wtracer";
}
