/*
 * Declares how a client submits a job to the wschedule registry, given an invocation and
 * optionally its parameters, and how it removes a job by name. Every operation may throw
 * WScheduleException.
 */
package com.evsafen.fd.schedule.sdk;

import com.evsafen.fd.schedule.JobDetailUpdateRequest;
import com.evsafen.fd.schedule.WScheduleJobInvocation;
import com.evsafen.fd.schedule.exception.WScheduleException;

public interface WScheduleRegistryTemplate {

    // 提交到wschedule服务注册中心
    void registerJob(String jobName, WScheduleJobInvocation invocation) throws WScheduleException;

    // 提交到wschedule服务注册中心, 指定任务参数
    void registerJob(String jobName, WScheduleJobInvocation invocation, JobDetailUpdateRequest paramsRequest)
        throws WScheduleException;

    // 从服务注册中心移除任务
    void unregisterJob(String jobName) throws WScheduleException;

}
