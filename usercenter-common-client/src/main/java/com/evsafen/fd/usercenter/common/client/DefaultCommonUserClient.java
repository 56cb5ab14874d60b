/*
 * Implements the remote step by delegating to another CommonUserClient. It implements the local
 * step by converting the request and decrypting it with the main DataEncryptService, trying the
 * backup when the main one yields null. Subclasses map requests in and decrypted values out, and
 * the setters must be called before any query, as the builder does.
 */
package com.evsafen.fd.usercenter.common.client;

import com.evsafen.common.metrics.Metrics;
import com.evsafen.fd.usercenter.common.client.encrypt.DataEncryptService;

public abstract class DefaultCommonUserClient<Req, Res, From, To>
        extends AbstractCommonUserClient<Req, Res> {

    private CommonUserClient<Req, Res> remoteCommonUserClient;
    private DataEncryptService<From, To> dataEncryptService;
    private DataEncryptService<From, To> backupDataEncryptService;

    public DefaultCommonUserClient(String appName, String fileName) {
        super(appName, fileName);
    }

    public CommonUserClient<Req, Res> getRemoteCommonUserClient() {
        return remoteCommonUserClient;
    }

    public void setRemoteCommonUserClient(CommonUserClient<Req, Res> remoteCommonUserClient) {
        this.remoteCommonUserClient = remoteCommonUserClient;
    }

    public DataEncryptService<From, To> getDataEncryptService() {
        return dataEncryptService;
    }

    public void setDataEncryptService(DataEncryptService<From, To> dataEncryptService) {
        this.dataEncryptService = dataEncryptService;
    }

    public DataEncryptService<From, To> getBackupDataEncryptService() {
        return backupDataEncryptService;
    }

    public void setBackupDataEncryptService(DataEncryptService<From, To> backupDataEncryptService) {
        this.backupDataEncryptService = backupDataEncryptService;
    }

    @Override
    public Res remoteQueryUserInfo(Req request) {
        return remoteCommonUserClient.queryUserInfo(request);
    }

    @Override
    public Res localQueryUserInfo(Req request) {
        To encrypt = convertRequest(request);
        From decrypt = dataEncryptService.decrypt(encrypt);
        // Only a null result from the main service triggers the backup; an exception from it
        // propagates to the caller's fallback chain instead. Each use of the backup is counted
        // under clientName() plus "localQueryUserInfoBackup".
        if (decrypt == null && backupDataEncryptService != null) {
            Metrics.counter(getCommonClientConfig().clientName() + "localQueryUserInfoBackup").reset(true).get()
                    .inc();
            decrypt = backupDataEncryptService.decrypt(encrypt);
        }
        // convertDecrypt may receive null when both attempts miss or no backup is set, and its
        // result is returned unchecked.
        return convertDecrypt(decrypt);
    }

    protected abstract Res convertDecrypt(From decrypt);

    protected abstract To convertRequest(Req request);
}
