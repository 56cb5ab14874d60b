package com.evsafen.fd.schedule.sdk;

import com.evsafen.fd.schedule.Endpoint;
import com.evsafen.fd.schedule.JobDetail;
import com.evsafen.fd.schedule.JobDetailUpdateRequest;
import com.evsafen.fd.schedule.exception.WScheduleException;

import java.util.List;
import java.util.Optional;

/**
 * 定时任务模板,各种针对定时任务的操作
 *
 */
public interface WScheduleJobTemplate {

    // 列出当前用户所属app下的所有job
    List<JobDetail> listJobs() throws WScheduleException;

    // 列出指定app下的所有job
    List<JobDetail> listJobs(String appName) throws WScheduleException;

    // 查看当前用户所属app下的某个job
    Optional<JobDetail> findJobByName(String jobName) throws WScheduleException;

    // 查看指定app下的某个job
    Optional<JobDetail> findJobByName(String appName, String jobName) throws WScheduleException;

    // 获取可用的实例列表
    List<Endpoint> availableEndpoints(String jobName) throws WScheduleException;

    // 获取可用的实例列表
    List<Endpoint> availableEndpoints(String appName, String jobName) throws WScheduleException;

    // 配置执行该定时任务的实例
    void configEndpoints(String jobName, List<Endpoint> targetEndpoints) throws WScheduleException;

    // 配置执行该定时任务的实例
    void configEndpoints(String appName, String jobName, List<Endpoint> targetEndpoints) throws WScheduleException;

    // 配置job参数
    void configJobDetail(String jobName, JobDetailUpdateRequest request) throws WScheduleException;

    // 配置job参数
    void configJobDetail(String appName, String jobName, JobDetailUpdateRequest request)
        throws WScheduleException;

    // 启动任务
    Optional<Boolean> startJob(String jobName) throws WScheduleException;

    // 启动任务
    Optional<Boolean> startJob(String appName, String jobName) throws WScheduleException;

    // 恢复任务
    Optional<Boolean> resumeJob(String jobName) throws WScheduleException;

    // 恢复任务
    Optional<Boolean> resumeJob(String appName, String jobName) throws WScheduleException;

    // 停止任务
    Optional<Boolean> stopJob(String jobName) throws WScheduleException;

    // 停止任务
    Optional<Boolean> stopJob(String appName, String jobName) throws WScheduleException;

    // 手动触发定时任务
    Optional<Boolean> triggerSchedule(String jobName, String param) throws WScheduleException;

    // 手动触发定时任务
    Optional<Boolean> triggerSchedule(String appName, String jobName, String param) throws WScheduleException;

    // 删除任务
    Optional<Boolean> removeJob(String jobName) throws WScheduleException;

    // 删除任务
    Optional<Boolean> removeJob(String appName, String jobName) throws WScheduleException;
}
