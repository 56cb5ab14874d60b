/*
 * Carries the outcome of one task run as a serializable value: job name, task id, success flag, an
 * optional Status, error text, elapsed and start times, and whether sharding was used. Fields are
 * set only through the two constructors and read through getters, so an instance does not change
 * after construction. equals and hashCode cover all eight fields, so two acknowledgements with
 * identical content can serve as the same map or set key.
 */
package com.evsafen.fd.schedule;

import com.evsafen.api.pojo.Status;

import java.io.Serializable;
import java.util.Objects;

/**
 * <p>
 * 执行结果ACK
 */
public class ACKMessage implements Serializable{
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 42L;
    private String jobName;
    private Long taskId;
    private Boolean success;
    private Status status;
    private String errorMessage;
    private long elapsed;
    private long executeStartTime;
    private Boolean shardingMode;

    public ACKMessage(String jobName, Long taskId, Boolean success, Status status,
	String errorMessage, long elapsed, long executeStartTime, Boolean shardingMode) {
	this.jobName = jobName;
	this.taskId = taskId;
	this.success = success;
	this.status = status;
	this.errorMessage = errorMessage;
	this.elapsed = elapsed;
	this.executeStartTime = executeStartTime;
	this.shardingMode = shardingMode;
    }

    /**
     * The shorter constructor leaves status and shardingMode null, so readers of getStatus and
     * getShardingMode must accept null, and such an instance never equals one built with those
     * fields set.
     */
    public ACKMessage(String jobName, Long taskId, Boolean success, String errorMessage, long elapsed,
	long executeStartTime) {
	this.jobName = jobName;
	this.taskId = taskId;
	this.success = success;
	this.errorMessage = errorMessage;
	this.elapsed = elapsed;
	this.executeStartTime = executeStartTime;
    }

    public String getJobName() {
	return jobName;
    }

    public Long getTaskId() {
	return taskId;
    }

    public Boolean getSuccess() {
	return success;
    }

    public String getErrorMessage() {
	return errorMessage;
    }

    public Status getStatus() {
	return status;
    }

    public Boolean getShardingMode() {
	return shardingMode;
    }

    public long getElapsed() {
	return elapsed;
    }

    public long getExecuteStartTime() {
	return executeStartTime;
    }

    @Override
    public boolean equals(Object o) {
	if (this == o) {
	    return true;
	}
	if (o == null || getClass() != o.getClass()) {
	    return false;
	}
	ACKMessage that = (ACKMessage)o;
	// Primitive timings are compared with ==, and boxed and reference fields go through
	// Objects.equals, so two null values count as equal.
	return elapsed == that.elapsed && executeStartTime == that.executeStartTime && Objects
	    .equals(jobName, that.jobName) && Objects.equals(taskId, that.taskId) && Objects
	    .equals(success, that.success) && Objects.equals(status, that.status) && Objects
	    .equals(errorMessage, that.errorMessage) && Objects.equals(shardingMode, that.shardingMode);
    }

    @Override
    public int hashCode() {
	return Objects
	    .hash(jobName, taskId, success, status, errorMessage, elapsed, executeStartTime, shardingMode);
    }

    @Override
    public String toString() {
	return "ACKMessage{" + "jobName='" + jobName + '\'' + ", taskId=" + taskId + ", success=" + success
	    + ", status=" + status + ", errorMessage='" + errorMessage + '\'' + ", elapsed=" + elapsed
	    + ", executeStartTime=" + executeStartTime + ", shardingMode=" + shardingMode + '}';
    }
}
