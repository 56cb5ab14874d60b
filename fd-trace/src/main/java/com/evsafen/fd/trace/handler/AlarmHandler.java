/*
 * Declares a one-method contract that takes an alerter string and returns nothing.
 */
package com.evsafen.fd.trace.handler;

import com.evsafen.common.extension.SPI;

@SPI("default")
public interface AlarmHandler {
    void alert(String alerter);
}
