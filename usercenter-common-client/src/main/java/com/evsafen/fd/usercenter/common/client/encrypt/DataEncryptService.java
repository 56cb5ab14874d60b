package com.evsafen.fd.usercenter.common.client.encrypt;

/**
 * Implementations may return null instead of throwing when a call fails.
 */
public interface DataEncryptService<T, V> {

    /**
     * 加密服务
     *
     * @param origin
     * @return
     */
    V encrypt(T origin);

    /**
     * 解密服务
     *
     * @param data
     * @return
     */
    T decrypt(V data);
}
