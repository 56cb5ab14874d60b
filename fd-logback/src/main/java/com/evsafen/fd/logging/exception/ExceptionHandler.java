package com.evsafen.fd.logging.exception;

import com.evsafen.fd.logging.WLoggerEvent;

/**
 * Told of the file logger's own failures, which it cannot write to itself.
 */
public interface ExceptionHandler {

    void handle(String msg);

    void handleException(String msg, Throwable e);

    /**
     * The event forms also hand over the record that failed.
     */
    void handleEvent(String msg, WLoggerEvent event);

    void handleEventException(String msg, Throwable e, WLoggerEvent event);
}
