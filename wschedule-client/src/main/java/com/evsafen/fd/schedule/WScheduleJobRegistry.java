/*
 * Service-provider contract for registering and removing scheduled jobs, with "default" as the
 * default extension; each operation has an overload that reports its outcome to a callback.
 */
package com.evsafen.fd.schedule;

import com.evsafen.common.extension.SPI;

/**
 * 任务注册
 *
 */
@SPI(value = "default")
public interface WScheduleJobRegistry<Invocation extends WScheduleJobInvocation> {

    /**
     * 任务注册
     */
    void register(String jobName, Invocation invocation);

    void register(String jobName, Invocation invocation, WScheduleJobRegistryCallBack callBack);

    /**
     * 移除调度任务
     *
     * @param jobName 任务名称
     */
    void unRegister(String jobName);

    void unRegister(String jobName, WScheduleJobRegistryCallBack callBack);
}
