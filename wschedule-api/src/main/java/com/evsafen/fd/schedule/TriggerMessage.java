/*
 * Carries what is needed to start one run of a job: job id, name and parameter string, the task
 * id, a Joda-Time start time, and optionally a shard count plus the list of shards to execute.
 * Fields are set through setters; sharding mode is not stored but derived from whether any shards
 * are listed. equals, hashCode and toString cover the seven stored fields.
 */
package com.evsafen.fd.schedule;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

public class TriggerMessage implements Serializable{
    private static final long serialVersionUID = 42L;
    private Long jobId;
    private String jobName;
    private String jobParams;
    private Long taskId;
    private DateTime startTime;
    private Integer shardingCount;
    /**
     * The setter stores the list as given, so later changes a caller makes to it show through this
     * message and affect equals and hashCode.
     */
    private List<ShardingItem> shardingItems;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobParams() {
        return jobParams;
    }

    public void setJobParams(String jobParams) {
        this.jobParams = jobParams;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    /**
     * Sharding mode is true exactly when shardingItems has at least one element; a null or empty
     * list gives false whatever shardingCount holds, and two entries make it true even when
     * shardingCount is null.
     */
    public Boolean getShardingMode() {
        return !CollectionUtils.isEmpty(shardingItems);
    }

    public List<ShardingItem> getShardingItems() {
        return shardingItems;
    }

    public void setShardingItems(List<ShardingItem> shardingItems) {
        this.shardingItems = shardingItems;
    }

    public Integer getShardingCount() {
        return shardingCount;
    }

    public void setShardingCount(Integer shardingCount) {
        this.shardingCount = shardingCount;
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TriggerMessage that = (TriggerMessage) o;
        return Objects.equals(jobId, that.jobId) && Objects.equals(jobName, that.jobName) && Objects
            .equals(jobParams, that.jobParams) && Objects.equals(taskId, that.taskId) && Objects
            .equals(startTime, that.startTime) && Objects.equals(shardingItems, that.shardingItems) && Objects
            .equals(shardingCount, that.shardingCount);
    }

    /**
     * Messages whose shard lists hold equal elements in the same order compare equal, since list
     * equality and hashing rely on ShardingItem.equals and hashCode.
     */
    @Override public int hashCode() {
        return Objects.hash(jobId, jobName, jobParams, taskId, startTime, shardingItems, shardingCount);
    }

    @Override public String toString() {
        return new StringJoiner(", ", TriggerMessage.class.getSimpleName() + "[", "]")
            .add("jobId=" + jobId)
            .add("jobName='" + jobName + "'")
            .add("jobParams='" + jobParams + "'")
            .add("taskId=" + taskId)
            .add("startTime=" + startTime)
            .add("shardingCount=" + shardingCount)
            .add("shardingItems=" + shardingItems)
            .toString();
    }
}
