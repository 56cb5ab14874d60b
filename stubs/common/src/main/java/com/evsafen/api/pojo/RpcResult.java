// Stand-in for the maker's shared library (com.evsafen.api.pojo): a status with the data of a call.
package com.evsafen.api.pojo;

import java.io.Serializable;

public class RpcResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Status status;
    private final T data;

    private RpcResult(Status status, T data) {
        this.status = status;
        this.data = data;
    }

    public static <T> RpcResult<T> create(Status status, T data) {
        return new RpcResult<>(status, data);
    }

    public static <T> RpcResult<T> success(T data) {
        return new RpcResult<>(Status.success(), data);
    }

    public static <T> RpcResult<T> error(String message) {
        return new RpcResult<>(Status.error(message), null);
    }

    public boolean isSuccess() {
        return status != null && status.isSuccess();
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RpcResult{status=" + status + ", data=" + data + "}";
    }
}
