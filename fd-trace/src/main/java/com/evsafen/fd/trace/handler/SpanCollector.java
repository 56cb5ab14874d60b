/*
 * Declares a one-method contract that receives a Span and returns nothing.
 */
package com.evsafen.fd.trace.handler;

import com.evsafen.common.extension.SPI;
import com.evsafen.fd.trace.Span;

@SPI
public interface SpanCollector {
    void collect(Span span);
}
