/*
 * Assembles a DefaultCommonUserClient from plain functions. The anonymous subclass made in build
 * forwards errorQuery, convertDecrypt and convertRequest to this builder's function fields. The
 * remote client, both encrypt services and the client config are copied onto the new client at
 * build time. Each setter returns the builder, so calls can be chained after create.
 */
package com.evsafen.fd.usercenter.common.client;

import com.evsafen.fd.usercenter.common.client.config.CommonClientConfig;
import com.evsafen.fd.usercenter.common.client.encrypt.DataEncryptServiceSupplier;

import java.util.function.Function;

/**
 * 针对是否走本地和远程接口调用进行控制，默认远程调用成功之后走远程调用的结果，否则走本地调用，失败  日志报警
 * 通过以下步骤获取CommonUserClient
 * 1. 创建对应的builder，并传入类型
 * 2. builder中填写远程CommonUserClient接口的实现类
 * 3. 填写错误的情况下的默认返回数据
 * 4. 根据本地get结果返回本地服务组装的返回数据
 */
public class CommonUserClientBuilder<Req, Res, From, To> {
    private CommonUserClient<Req, Res> remoteCommonUserClient;
    private DataEncryptServiceSupplier<From, To> dataEncryptServiceSupplier;
    private Function<From, Res> convertDecryptFunction;
    private Function<Req, To> convertRequestFunction;
    /**
     * The default fallback returns null, so without errorQueryFunction a query whose steps all
     * fail yields null.
     */
    private Function<Req, Res> errorQueryFunction = req -> null;
    private CommonClientConfig commonClientConfig;

    public static <Req, Res, From, To> CommonUserClientBuilder<Req, Res, From, To> create() {
        return new CommonUserClientBuilder<Req, Res, From, To>();
    }

    public CommonUserClientBuilder<Req, Res, From, To>
            remoteCommonUserClient(CommonUserClient<Req, Res> remoteCommonUserClient) {
        this.remoteCommonUserClient = remoteCommonUserClient;
        return this;
    }

    public CommonUserClientBuilder<Req, Res, From, To> dataEncryptServiceSupplier(
            DataEncryptServiceSupplier<From, To> dataEncryptServiceSupplier) {
        this.dataEncryptServiceSupplier = dataEncryptServiceSupplier;
        return this;
    }

    public CommonUserClientBuilder<Req, Res, From, To> convertDecryptFunction(Function<From, Res> convertDecryptFunction) {
        this.convertDecryptFunction = convertDecryptFunction;
        return this;
    }

    public CommonUserClientBuilder<Req, Res, From, To> convertRequestFunction(Function<Req, To> convertRequestFunction) {
        this.convertRequestFunction = convertRequestFunction;
        return this;
    }

    public CommonUserClientBuilder<Req, Res, From, To>
            errorQueryFunction(Function<Req, Res> errorQueryFunction) {
        this.errorQueryFunction = errorQueryFunction;
        return this;
    }

    public CommonUserClientBuilder<Req, Res, From, To>
            commonClientConfig(CommonClientConfig commonClientConfig) {
        this.commonClientConfig = commonClientConfig;
        return this;
    }

    /**
     * The anonymous class reads the three function fields through this builder on every call, so
     * changing them after build also changes clients already built, while the other settings are
     * fixed once set. dataEncryptServiceSupplier must be set before build, since getMain is called
     * on it here.
     */
    public CommonUserClient<Req, Res> build(String appName, String fileName) {
        DefaultCommonUserClient<Req, Res, From, To> defaultCommonUserClient =
                new DefaultCommonUserClient<Req, Res, From, To>(appName, fileName) {
                    @Override
                    public Res errorQuery(Req request) {
                        return errorQueryFunction.apply(request);
                    }

                    @Override
                    protected Res convertDecrypt(From decrypt) {
                        return convertDecryptFunction.apply(decrypt);
                    }

                    @Override
                    protected To convertRequest(Req request) {
                        return convertRequestFunction.apply(request);
                    }
                };
        defaultCommonUserClient.setDataEncryptService(dataEncryptServiceSupplier.getMain());
        // A null backup is allowed; localQueryUserInfo then skips the second decrypt attempt.
        defaultCommonUserClient.setBackupDataEncryptService(dataEncryptServiceSupplier.getBackup());
        defaultCommonUserClient.setRemoteCommonUserClient(remoteCommonUserClient);
        defaultCommonUserClient.setCommonClientConfig(commonClientConfig);
        return defaultCommonUserClient;
    }

}
