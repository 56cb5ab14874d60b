package com.evsafen.fd.usercenter.common.client;

/**
 * 统一RPC接口，约束第三方通过远程和本地两路查询用户信息
 * <T>远程调用接口请求DTO</T>
 * <V>远程调用接口响应DTO</V>
 */
public interface CommonUserClient<T, V> {

    /**
     * 查询用户信息
     */
    V queryUserInfo(T request);

}
