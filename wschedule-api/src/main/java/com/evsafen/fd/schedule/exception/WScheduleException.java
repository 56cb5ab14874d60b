/*
 * Unchecked scheduler exception, so methods need not declare it; each constructor forwards to
 * RuntimeException.
 */
package com.evsafen.fd.schedule.exception;

public class WScheduleException extends RuntimeException{

    public WScheduleException(Throwable cause) {
        super(cause);
    }

    public WScheduleException() {
    }

    public WScheduleException(String message) {
        super(message);
    }

    public WScheduleException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Protected, so only subclasses can turn off suppression or stack-trace capture.
     */
    protected WScheduleException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
