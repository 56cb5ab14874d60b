/*
 * Declares a no-argument contract whose implementations return a String trace id.
 */
package com.evsafen.fd.trace.uuid;

import com.evsafen.common.extension.SPI;

@SPI("default")
public interface TraceIdGenerator {
    String generate();
}
