// Stand-in for the maker's shared library (com.evsafen.common.exception): a business error with its status.
package com.evsafen.common.exception;

import com.evsafen.api.pojo.Status;

public class StatusCodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final Status statusCode;

    public StatusCodeException(Status statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public Status getStatusCode() {
        return statusCode;
    }
}
