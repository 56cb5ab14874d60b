/*
 * Collects the job settings a caller may change: description, parameters, cron, load balancing,
 * run mode, sharding, failover, retry, timeout and alert options. JobDetailUpdateRequestBuilder
 * can fill it, and JobDetailUpdateRequestValidator.validator reads these getters and reports
 * problems as a map from field name to message. Nothing here enforces any rule, so a request can
 * hold any combination of values until it is validated.
 */
package com.evsafen.fd.schedule;

import com.evsafen.fd.schedule.enums.JobAlertNotice;
import com.evsafen.fd.schedule.enums.JobFailover;
import com.evsafen.fd.schedule.enums.JobLoadBalance;
import com.evsafen.fd.schedule.enums.JobRunMode;
import com.evsafen.fd.schedule.enums.JobTimeoutTimeunit;

import java.io.Serializable;
import java.util.StringJoiner;

/**
 * 可更新的字段
 */
public class JobDetailUpdateRequest implements Serializable {

    /**
     * The validator requires jobDesc: a null or empty value adds a 'jobDesc' error.
     */
    private String jobDesc;
    /**
     * jobParam may be null or empty; otherwise it must parse as a JSON object of string keys to
     * string values, such as {"a":"1"}, or the validator records a 'jobParam' error.
     */
    private String jobParam;
    private String cron;
    private JobLoadBalance loadBalance;
    /**
     * When runMode equals JobRunMode.Simple, the validator skips every sharding check; any other
     * runMode, including null, requires shardingTotal.
     */
    private JobRunMode runMode;
    private Integer shardingTotal;
    /**
     * shardingParam keys must be integers from 0 to shardingTotal - 1: with shardingTotal 2, keys
     * 0 and 1 pass, while a key of 2 is rejected.
     */
    private String shardingParam;
    private JobFailover failover;
    /**
     * retryCount is bounded only when failover equals JobFailover.Failover, where the limit is
     * 200.
     */
    private Integer retryCount;
    private Integer timeoutThreshold;
    private JobTimeoutTimeunit timeoutTimeunit;
    private JobAlertNotice alertNotice;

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

    @Override
    public String toString(){
        return new StringJoiner(", ", JobDetailUpdateRequest.class.getSimpleName() + "[", "]")
            .add("jobDesc='" + jobDesc + "'")
            .add("jobParam='" + jobParam + "'")
            .add("cron='" + cron + "'")
            .add("loadBalance=" + loadBalance)
            .add("runMode=" + runMode)
            .add("shardingTotal=" + shardingTotal)
            .add("shardingParam='" + shardingParam + "'")
            .add("failover=" + failover)
            .add("retryCount=" + retryCount)
            .add("timeoutThreshold=" + timeoutThreshold)
            .add("timeoutTimeunit=" + timeoutTimeunit)
            .add("alertNotice=" + alertNotice)
            .toString();
    }
}
