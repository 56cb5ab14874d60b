/*
 * Holds a main and a backup DataEncryptService, filled through the constructor or the setters.
 * Nothing here chooses between them; callers pick which one to use.
 */
package com.evsafen.fd.usercenter.common.client.encrypt;

/**
 * 主备加解密服务
 *
 * @param <T> 加密原文类型
 * @param <V> 加密结果类型
 */
public class DataEncryptServiceSupplier<T, V> {

    /**
     * Both services stay null until set when the no-argument constructor is used.
     */
    private DataEncryptService<T, V> main;

    private DataEncryptService<T, V> backup;

    public DataEncryptServiceSupplier() {
    }

    public DataEncryptServiceSupplier(DataEncryptService<T, V> main, DataEncryptService<T, V> backup) {
        this.main = main;
        this.backup = backup;
    }

    public DataEncryptService<T, V> getMain() {
        return main;
    }

    public void setMain(DataEncryptService<T, V> main) {
        this.main = main;
    }

    public DataEncryptService<T, V> getBackup() {
        return backup;
    }

    public void setBackup(DataEncryptService<T, V> backup) {
        this.backup = backup;
    }
}
