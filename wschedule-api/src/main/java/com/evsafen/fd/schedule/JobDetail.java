/*
 * Holds the full stored definition of a scheduled job as a mutable bean: identity (jobId,
 * application, jobName), the parameter string and cron, status and online flags, and the sharding,
 * failover, retry, timeout and alert settings. Every field is a reference type with a plain getter
 * and setter, so any of them may be null until set, and no value is checked here. Compared with
 * JobDetailUpdateRequest, it adds jobId, application, jobName, status, online and ctime, the
 * fields that request type cannot change.
 */
package com.evsafen.fd.schedule;

import com.evsafen.fd.schedule.enums.JobAlertNotice;
import com.evsafen.fd.schedule.enums.JobFailover;
import com.evsafen.fd.schedule.enums.JobLoadBalance;
import com.evsafen.fd.schedule.enums.JobOnline;
import com.evsafen.fd.schedule.enums.JobRunMode;
import com.evsafen.fd.schedule.enums.JobStatus;
import com.evsafen.fd.schedule.enums.JobTimeoutTimeunit;

import java.io.Serializable;

public class JobDetail implements Serializable {

    private Long jobId;
    private String application;
    private String jobName;
    private String jobDesc;
    /**
     * jobParam is a free string here, while the update validator accepts a request's jobParam only
     * when it parses as a JSON map of string keys to string values.
     */
    private String jobParam;
    /**
     * cron is kept as a raw string, and no splitting happens here; the update validator splits a
     * request's cron with CommonConstants.SPLITTER_PIPE before checking it.
     */
    private String cron;
    private JobStatus status;
    private JobOnline online;
    private JobLoadBalance loadBalance;
    private JobRunMode runMode;
    /**
     * shardingTotal and shardingParam go together: the update validator accepts sharding parameter
     * keys only from 0 to shardingTotal - 1, for example 0, 1 and 2 when the total is 3.
     */
    private Integer shardingTotal;
    private String shardingParam;
    private JobFailover failover;
    /**
     * retryCount and timeoutThreshold are boxed Integers, so unset means null rather than zero,
     * and callers that unbox them must check for null first.
     */
    private Integer retryCount;
    private Integer timeoutThreshold;
    private JobTimeoutTimeunit timeoutTimeunit;
    private JobAlertNotice alertNotice;
    private Long ctime;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobDesc() {
        return jobDesc;
    }

    public void setJobDesc(String jobDesc) {
        this.jobDesc = jobDesc;
    }

    public String getJobParam() {
        return jobParam;
    }

    public void setJobParam(String jobParam) {
        this.jobParam = jobParam;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public JobOnline getOnline() {
        return online;
    }

    public void setOnline(JobOnline online) {
        this.online = online;
    }

    public JobLoadBalance getLoadBalance() {
        return loadBalance;
    }

    public void setLoadBalance(JobLoadBalance loadBalance) {
        this.loadBalance = loadBalance;
    }

    public JobRunMode getRunMode() {
        return runMode;
    }

    public void setRunMode(JobRunMode runMode) {
        this.runMode = runMode;
    }

    public Integer getShardingTotal() {
        return shardingTotal;
    }

    public void setShardingTotal(Integer shardingTotal) {
        this.shardingTotal = shardingTotal;
    }

    public String getShardingParam() {
        return shardingParam;
    }

    public void setShardingParam(String shardingParam) {
        this.shardingParam = shardingParam;
    }

    public JobFailover getFailover() {
        return failover;
    }

    public void setFailover(JobFailover failover) {
        this.failover = failover;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public Integer getTimeoutThreshold() {
        return timeoutThreshold;
    }

    public void setTimeoutThreshold(Integer timeoutThreshold) {
        this.timeoutThreshold = timeoutThreshold;
    }

    public JobTimeoutTimeunit getTimeoutTimeunit() {
        return timeoutTimeunit;
    }

    public void setTimeoutTimeunit(JobTimeoutTimeunit timeoutTimeunit) {
        this.timeoutTimeunit = timeoutTimeunit;
    }

    public JobAlertNotice getAlertNotice() {
        return alertNotice;
    }

    public void setAlertNotice(JobAlertNotice alertNotice) {
        this.alertNotice = alertNotice;
    }

    public Long getCtime() {
        return ctime;
    }

    public void setCtime(Long ctime) {
        this.ctime = ctime;
    }
}
