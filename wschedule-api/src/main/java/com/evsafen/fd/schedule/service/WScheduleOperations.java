/*
 * Management operations on scheduled jobs. Each method is scoped by a unit and, except for
 * listJobs, also by a job name, and each returns an RpcResult wrapper.
 */
package com.evsafen.fd.schedule.service;

import com.evsafen.api.pojo.RpcResult;
import com.evsafen.fd.schedule.Endpoint;
import com.evsafen.fd.schedule.JobDetail;
import com.evsafen.fd.schedule.JobDetailUpdateRequest;

import java.util.List;

/**
 * configEndpoints takes a full endpoint list and returns an Endpoint list, and configJobDetail
 * applies a JobDetailUpdateRequest and returns a JobDetail; the other methods that change a job
 * report only a Boolean.
 */
public interface WScheduleOperations {

    /*列出所有任务*/
    RpcResult<List<JobDetail>> listJobs(String unit);

    /*根据名称获取jobDetail*/
    RpcResult<JobDetail> findJobByName(String unit, String jobName);

    /*获取有效下游*/
    RpcResult<List<Endpoint>> availableEndpoints(String unit, String jobName);

    /*配置下游信息*/
    RpcResult<List<Endpoint>> configEndpoints(String unit, String jobName, List<Endpoint> endpoints);

    /*更新任务*/
    RpcResult<JobDetail> configJobDetail(String unit, String jobName, JobDetailUpdateRequest updateRequest);

    /*删除任务*/
    RpcResult<Boolean> unregisterJob(String unit, String jobName);

    /*开始任务*/
    RpcResult<Boolean> startJob(String unit, String jobName);

    /*停止任务*/
    RpcResult<Boolean> stopJob(String unit, String jobName);

    /*手动trigger*/
    RpcResult<Boolean> triggerSchedule(String unit, String jobName, String param);

    /*恢复*/
    RpcResult<Boolean> resumeJob(String unit, String jobName);

    /*注册*/
    RpcResult<Boolean> registerJob(String unit, String jobName);

}
