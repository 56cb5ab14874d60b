/*
 * Backs EncryptConfigSelector with a JSON document in the config service, parsed into
 * WConfigEncryptConfig and held by a TypedConfig. Reads wrap the current item in an
 * EncryptConfigAdaptor, whose key getters decode URL-safe Base64 text into bytes. updateConfig
 * does the reverse through buildEncryptConfigItem and writes the whole document back for the
 * current profile. Listeners added later receive adapted main and backup configs on each change.
 */
package com.evsafen.fd.usercenter.common.client.config;

import com.google.common.util.concurrent.ListenableFuture;
import com.evsafen.api.pojo.Status;
import com.evsafen.common.util.JSON;
import com.evsafen.fd.wconfig.client.Feature;
import com.evsafen.fd.wconfig.client.WConfigEnv;
import com.evsafen.fd.wconfig.client.conf.support.TypedConfig;
import com.evsafen.fd.wconfig.client.conf.support.UpdateConfig;

import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WConfigEncryptConfigSelector implements EncryptConfigSelector{

    private static final Logger LOGGER = LoggerFactory.getLogger(WConfigEncryptConfigSelector.class);
    private String remoteAppName;
    private String fileName;
    private TypedConfig<WConfigEncryptConfig> typedConfig;
    private final WConfigEnv ENV = new WConfigEnv();

    public WConfigEncryptConfigSelector(String remoteAppName,String fileName){
        this.remoteAppName=remoteAppName;
        this.fileName=fileName;
        // The listener registered here only logs the change; callers that need the new keys must
        // use addConfigChangeListener.
        typedConfig = TypedConfig.get(this.remoteAppName, this.fileName, Feature.DEFAULT, (app, file, data) -> JSON.readValue(data, WConfigEncryptConfig.class));
        typedConfig.addListener((changedApp, changedFile, config)->{
            LOGGER.info("更新配置, appName={}, filaName={}", changedApp, changedFile);
        });
    }

    @Override
    public EncryptConfig mainConfig() {
        // typedConfig.current() is read on each call, so every adaptor reflects the latest
        // document. A missing entry still yields an adaptor, and the null item only surfaces when
        // a getter is called on it.
        return new EncryptConfigAdaptor(typedConfig.current().getMainConfig());
    }

    @Override
    public EncryptConfig backupConfig() {
        return new EncryptConfigAdaptor(typedConfig.current().getBackupConfig());
    }


    @Override
    public boolean updateConfig(EncryptConfig mainConfig, EncryptConfig backupConfig) {
        // Both arguments must be non-null, since buildEncryptConfigItem reads every field of each.
        UpdateConfig updateConfig = UpdateConfig.get(this.remoteAppName, this.fileName);
        final WConfigEncryptConfig wConfigEncryptConfig = new WConfigEncryptConfig();
        wConfigEncryptConfig.setMainConfig(buildEncryptConfigItem(mainConfig));
        wConfigEncryptConfig.setBackupConfig(buildEncryptConfigItem(backupConfig));
        String env = ENV.getString("wconfig.profile");
        // Any profile starting with "beta", such as "beta2", is written under plain "beta"; other
        // profiles pass through unchanged.
        if (env.startsWith("beta")) {
            env = "beta";
        }
        ListenableFuture<Status> future = updateConfig.update(JSON.writeValueAsString(wConfigEncryptConfig), env);
        Status status;
        try {
            // Blocks until the config service answers. An interruption or a failed future is
            // logged and reported as false rather than thrown.
            status = future.get();
        } catch (Exception e) {
            LOGGER.error("update config error", e);
            return false;
        }
        LOGGER.info("update config result={}", status);
        return status.isSuccess();
    }

    @Override
    public void addConfigChangeListener(EncryptConfigListener listener) {
        typedConfig.addListener((changedApp, changedFile, config)-> {
            listener.onChange(new EncryptConfigAdaptor(config.getMainConfig()),new EncryptConfigAdaptor(config.getBackupConfig()));
        });
    }

    private EncryptConfigItem buildEncryptConfigItem(EncryptConfig config){
        EncryptConfigItem encryptConfigItem=new EncryptConfigItem();
        encryptConfigItem.setCipherAlgorithm(config.cipherAlgorithm());
        // Keys are stored as URL-safe Base64 with padding: the bytes 0xFB 0xFF become "-_8=",
        // which the adaptor's URL decoder turns back into the same two bytes.
        encryptConfigItem.setDecryptKey(Base64.getUrlEncoder().encodeToString(config.decryptKey()));
        encryptConfigItem.setEncryptKey(Base64.getUrlEncoder().encodeToString(config.encryptKey()));
        encryptConfigItem.setHashAlgorithm(config.hashAlgorithm());
        encryptConfigItem.setKeyAlgorithm(config.keyAlgorithm());
        encryptConfigItem.setIvSize(config.ivSize());
        encryptConfigItem.setKeySize(config.keySize());
        encryptConfigItem.setFromTime(config.fromTime());
        encryptConfigItem.setToTime(config.toTime());
        return encryptConfigItem;
    }


    /**
     * Presents a stored EncryptConfigItem as an EncryptConfig by holding a reference to it, so it
     * shares the item that the TypedConfig returned.
     */
    public static class EncryptConfigAdaptor implements EncryptConfig{
        private EncryptConfigItem item;

        public EncryptConfigAdaptor(EncryptConfigItem item){
            this.item=item;
        }

        @Override
        public String keyAlgorithm() {
            return item.getKeyAlgorithm();
        }

        @Override
        public String cipherAlgorithm() {
            return item.getCipherAlgorithm();
        }

        @Override
        public byte[] encryptKey() {
            // Decodes on every call, so each call returns a fresh array, and malformed text throws
            // IllegalArgumentException here rather than when the config is loaded.
            return Base64.getUrlDecoder().decode(item.getEncryptKey());
        }

        @Override
        public byte[] decryptKey() {
            return Base64.getUrlDecoder().decode(item.getDecryptKey());
        }

        @Override
        public String hashAlgorithm() {
            return item.getHashAlgorithm();
        }

        @Override
        public int keySize() {
            return item.getKeySize();
        }

        @Override
        public int ivSize() {
            return item.getIvSize();
        }

        @Override
        public Date fromTime() {
            return item.getFromTime();
        }

        @Override
        public Date toTime() {
            return item.getToTime();
        }
    }
}
