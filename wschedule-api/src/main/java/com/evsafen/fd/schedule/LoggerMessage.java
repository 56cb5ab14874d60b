/*
 * Carries one log line from a task run, tagged with its job name, job id, task id and an order
 * number; jobId is the only field that can change after construction.
 */
package com.evsafen.fd.schedule;

import java.io.Serializable;

public class LoggerMessage implements Serializable {
    private static final long serialVersionUID = 42L;
    private Long order;
    private String message;
    private String jobName;
    private String jobId;
    private Long taskId;

    /**
     * The no-argument constructor leaves every field null.
     */
    public LoggerMessage() {

    }

    public LoggerMessage(Long order, String message, String jobId, String jobName,
	Long taskId) {
	this.order = order;
	this.message = message;
	this.jobId = jobId;
	this.jobName = jobName;
	this.taskId = taskId;
    }

    public long getOrder() {
	return order;
    }

    public String getMessage() {
	return message;
    }

    public String getJobName() {
	return jobName;
    }

    public Long getTaskId() {
	return taskId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
