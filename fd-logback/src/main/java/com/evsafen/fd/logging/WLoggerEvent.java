package com.evsafen.fd.logging;

/**
 * One record for a WLogger: the bytes to write and the time that decides its rolling period.
 */
public interface WLoggerEvent {

    /**
     * The rolling period follows this time, not the moment of writing.
     */
    long getTimeMillis();

    byte[] toByteArray();
}
