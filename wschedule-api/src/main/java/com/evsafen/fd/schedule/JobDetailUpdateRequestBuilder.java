/*
 * Offers a fluent way to fill one JobDetailUpdateRequest. The static factory creates a builder
 * that holds a fresh request, each named method sets one field and returns the same builder, and
 * build hands back that request. Calls can come in any order, and a later call for the same field
 * replaces the earlier value.
 */
package com.evsafen.fd.schedule;

import com.evsafen.fd.schedule.enums.JobAlertNotice;
import com.evsafen.fd.schedule.enums.JobFailover;
import com.evsafen.fd.schedule.enums.JobLoadBalance;
import com.evsafen.fd.schedule.enums.JobRunMode;
import com.evsafen.fd.schedule.enums.JobTimeoutTimeunit;

public final class JobDetailUpdateRequestBuilder {
    private JobDetailUpdateRequest jobDetailUpdateRequest;

    /**
     * The constructor is private, so aJobDetailUpdateRequest is the only way to get a builder, and
     * each builder starts with its own empty request.
     */
    private JobDetailUpdateRequestBuilder() {
        jobDetailUpdateRequest = new JobDetailUpdateRequest();
    }

    public static JobDetailUpdateRequestBuilder aJobDetailUpdateRequest() {
        return new JobDetailUpdateRequestBuilder();
    }

    public JobDetailUpdateRequestBuilder jobDesc(String jobDesc) {
        jobDetailUpdateRequest.setJobDesc(jobDesc);
        return this;
    }

    public JobDetailUpdateRequestBuilder jobParam(String jobParam) {
        jobDetailUpdateRequest.setJobParam(jobParam);
        return this;
    }

    public JobDetailUpdateRequestBuilder cron(String cron) {
        jobDetailUpdateRequest.setCron(cron);
        return this;
    }

    public JobDetailUpdateRequestBuilder loadBalance(JobLoadBalance loadBalance) {
        jobDetailUpdateRequest.setLoadBalance(loadBalance);
        return this;
    }

    public JobDetailUpdateRequestBuilder runMode(JobRunMode runMode) {
        jobDetailUpdateRequest.setRunMode(runMode);
        return this;
    }

    /**
     * Passing null stores null, which the validator treats as unset: shardingTotal(null) in a run
     * mode other than Simple yields a 'shardingTotal' error.
     */
    public JobDetailUpdateRequestBuilder shardingTotal(Integer shardingTotal) {
        jobDetailUpdateRequest.setShardingTotal(shardingTotal);
        return this;
    }

    public JobDetailUpdateRequestBuilder shardingParam(String shardingParam) {
        jobDetailUpdateRequest.setShardingParam(shardingParam);
        return this;
    }

    public JobDetailUpdateRequestBuilder failover(JobFailover failover) {
        jobDetailUpdateRequest.setFailover(failover);
        return this;
    }

    public JobDetailUpdateRequestBuilder retryCount(Integer retryCount) {
        jobDetailUpdateRequest.setRetryCount(retryCount);
        return this;
    }

    public JobDetailUpdateRequestBuilder timeoutThreshold(Integer timeoutThreshold) {
        jobDetailUpdateRequest.setTimeoutThreshold(timeoutThreshold);
        return this;
    }

    public JobDetailUpdateRequestBuilder timeoutTimeunit(JobTimeoutTimeunit timeoutTimeunit) {
        jobDetailUpdateRequest.setTimeoutTimeunit(timeoutTimeunit);
        return this;
    }

    public JobDetailUpdateRequestBuilder alertNotice(JobAlertNotice alertNotice) {
        jobDetailUpdateRequest.setAlertNotice(alertNotice);
        return this;
    }

    /**
     * build returns the held request itself, not a copy, so builder calls made afterwards also
     * change the request already returned, and calling build twice yields the same object.
     */
    public JobDetailUpdateRequest build() {
        return jobDetailUpdateRequest;
    }

}
