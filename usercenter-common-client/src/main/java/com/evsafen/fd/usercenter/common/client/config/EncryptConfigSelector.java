/*
 * Reads the current main and backup encryption configs, writes replacements and registers
 * listeners for changes.
 */
package com.evsafen.fd.usercenter.common.client.config;

public interface EncryptConfigSelector {
    EncryptConfig mainConfig();

    EncryptConfig backupConfig();

    boolean updateConfig(EncryptConfig mainConfig, EncryptConfig backupConfig);

    void addConfigChangeListener(EncryptConfigListener listener);
}
