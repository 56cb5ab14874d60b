/*
 * Receives the main and backup configs together when the selector reports a change.
 */
package com.evsafen.fd.usercenter.common.client.config;

public interface EncryptConfigListener {
    void onChange(EncryptConfig mainConfig, EncryptConfig backupConfig);
}
