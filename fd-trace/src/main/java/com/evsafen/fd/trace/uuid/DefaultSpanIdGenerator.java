package com.evsafen.fd.trace.uuid;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A span id from the trace id's hash, this process's random mark and the counter.
 */
class DefaultSpanIdGenerator implements SpanIdGenerator {
    /**
     * Picked once per process, in 0 to 0xffff, so it always fits four hex digits.
     */
    private static final int PROCESS = ThreadLocalRandom.current().nextInt(0x10000);

    @Override
    public String generate(String traceId, int counter) {
        // For hash 0x1a2b3c4d, mark 0x00ff and counter 26, the result is "1a2b3c4d00ff1a". A
        // negative hash still prints as 8 digits. The counter part has no fixed length.
        return String.format("%08x%04x%x", traceId.hashCode(), PROCESS, counter);
    }
}
