/*
 * Carries one log event's fields plus job context, and formats them into one text line according
 * to a LogDisplayConfig. LoggerAdapter fills the job fields and calls buildDisplayLog twice, once
 * per preset, so the same event yields a local and a remote string.
 */
package com.evsafen.fd.schedule.logger;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.sql.Timestamp;

public class LogMessage {
    // Log LogMessage Timestamp
    private Timestamp timestamp;
    // Log LogMessage Level
    private String logLevel;
    // Trace Id
    private String trace;
    // Logger short name if present
    private String shortLoggerName;
    // Logger fully qualified name
    private String loggerName;
    // Log LogMessage thread name
    private String threadName;
    // The original message of LoggingEvent
    private String logMessage;
    // Throwable associated with logging request
    private Throwable throwable;

    // JobId
    private String jobId;
    // JobName
    private String jobName;
    // 任务id
    private Long taskId;
    // 分片项Id
    private Integer shardingItem;

    /**
     * 根据输出的配置对象LogDisplayConfig生成日志字符串
     */
    public String buildDisplayLog(LogDisplayConfig logDisplayConfig) {
        // Fails fast with NullPointerException when no config is given, since every step below
        // reads from it.
        Preconditions.checkNotNull(logDisplayConfig);
        // 128 is only an initial capacity; the buffer grows as needed.
        StringBuffer buf = new StringBuffer(128);
        if (logDisplayConfig.isShowDateTime()) {
            // Nothing is written before this, so when showDateTime is off the output starts with
            // the space of the next field; a null timestamp prints as "null".
            buf.append(timestamp);
        }
        if (logDisplayConfig.isShowThreadName()) {
            buf.append(" ").append("[").append(threadName).append("]");
        }
        // The level is written in every case; the switch only chooses whether brackets surround
        // it.
        if (logDisplayConfig.isLogLevelInBrackets()) {
            buf.append(" ").append("[").append(logLevel).append("]");
        } else {
            buf.append(" ").append(logLevel);
        }
        // Null job values print as empty brackets, e.g. "jobId[]" instead of "jobId[null]".
        if (logDisplayConfig.isShowJobId()) {
            buf.append(" ").append("jobId[").append(Strings.nullToEmpty(jobId)).append("]");
        }
        if (logDisplayConfig.isShowJobName()) {
            buf.append(" ").append("jobName[").append(Strings.nullToEmpty(jobName)).append("]");
        }
        // taskId and shardingItem are boxed numbers, so they go through the local nullToEmpty,
        // which also turns 7L into "7".
        if (logDisplayConfig.isShowTaskId()) {
            buf.append(" ").append("taskId[").append(nullToEmpty(taskId)).append("]");
        }
        if (logDisplayConfig.isShowShardingItem()) {
            buf.append(" ").append("sharding[").append(nullToEmpty(shardingItem)).append("]");
        }
        // Trace, thread name and logger names are not null-guarded; a null one prints as "null".
        if (logDisplayConfig.isShowTrace()) {
            buf.append(" ").append(trace);
        }
        if (logDisplayConfig.isShowShortLoggerName()) {
            buf.append(" ").append(shortLoggerName).append(" - ");
        }
        if (logDisplayConfig.isShowLoggerName()) {
            buf.append(" ").append(loggerName).append(" - ");
        }
        // Example with the local preset: "<ts> [main] INFO jobId[j1] taskId[7] sharding[0] t-1
        // com.a.B - started"; each field is preceded by one space, the logger name is followed by
        // " - ", and the message comes last.
        buf.append(logMessage);
        if (throwable != null) {
            // The full stack trace is appended right after the message with no separator, so it
            // starts on the same line as the message text.
            String throwableString = computeThrowableString(throwable);
            buf.append(throwableString);
        }

        return buf.toString();
    }

    private String computeThrowableString(Throwable t) {
        return Throwables.getStackTraceAsString(t);
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public String getShortLoggerName() {
        return shortLoggerName;
    }

    public void setShortLoggerName(String shortLoggerName) {
        this.shortLoggerName = shortLoggerName;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Integer getShardingItem() {
        return shardingItem;
    }

    public void setShardingItem(Integer shardingItem) {
        this.shardingItem = shardingItem;
    }

    /**
     * Unlike Strings.nullToEmpty this accepts any object and converts non-null values with
     * String.valueOf.
     */
    private String nullToEmpty(Object obj) {
        if (obj == null) {
            return "";
        }
        return String.valueOf(obj);
    }
}
