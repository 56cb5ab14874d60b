package com.evsafen.fd.logging;

/**
 * Writes events to a file; close flushes what is buffered and releases the file.
 */
public interface WLogger {

    void write(WLoggerEvent event);

    /**
     * Call once when done; without it buffered events may never reach the file.
     */
    void close();
}
