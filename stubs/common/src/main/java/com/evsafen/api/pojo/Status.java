// Stand-in for the maker's shared library (com.evsafen.api.pojo): a call's status code and message.
package com.evsafen.api.pojo;

import java.io.Serializable;

public class Status implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int SUCCESS_CODE = 0;
    public static final int ERROR_CODE = -1;

    private final int code;
    private final String message;

    private Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static Status create(int code, String message) {
        return new Status(code, message);
    }

    public static Status success() {
        return new Status(SUCCESS_CODE, "success");
    }

    public static Status error(String message) {
        return new Status(ERROR_CODE, message);
    }

    public static Status error(int code, String message) {
        return new Status(code, message);
    }

    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    @Override
    public String toString() {
        return "Status{code=" + code + ", message='" + message + "'}";
    }
}
