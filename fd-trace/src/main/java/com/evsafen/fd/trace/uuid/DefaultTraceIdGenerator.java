/*
 * Makes each trace id from a fresh random UUID with its four dashes removed.
 */
package com.evsafen.fd.trace.uuid;

import java.util.UUID;

/**
 * A random 32-hex-digit trace id.
 */
class DefaultTraceIdGenerator implements TraceIdGenerator {
    @Override
    public String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
