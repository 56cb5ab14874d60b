/*
 * Declares a contract that builds a String from a trace id and an int counter.
 */
package com.evsafen.fd.trace.uuid;

import com.evsafen.common.extension.SPI;

@SPI("default")
public interface SpanIdGenerator {
    String generate(String traceId, int counter);
}
