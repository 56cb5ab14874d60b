/*
 * JSON-mapped pair of main and backup EncryptConfigItem entries. WConfigEncryptConfigSelector
 * parses the stored config into it and serialises it when writing an update.
 */
package com.evsafen.fd.usercenter.common.client.config;

public class WConfigEncryptConfig {
    private EncryptConfigItem mainConfig;
    private EncryptConfigItem backupConfig;

    public EncryptConfigItem getMainConfig() {
        return mainConfig;
    }

    public void setMainConfig(EncryptConfigItem mainConfig) {
        this.mainConfig = mainConfig;
    }

    public EncryptConfigItem getBackupConfig() {
        return backupConfig;
    }

    public void setBackupConfig(EncryptConfigItem backupConfig) {
        this.backupConfig = backupConfig;
    }

}
