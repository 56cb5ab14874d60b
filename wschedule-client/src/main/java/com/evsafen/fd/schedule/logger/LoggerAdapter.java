/*
 * Per-job logger that stamps each event with fixed job context, writes one formatted copy to the
 * local file logger and sends a differently formatted copy to the BaseLogger chosen by the SPI
 * loader. Each call to write produces one local line and one single-element remote batch.
 */
package com.evsafen.fd.schedule.logger;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.fd.schedule.LoggerMessage;
import com.evsafen.fd.schedule.logger.local.LocalLogger;

import java.util.concurrent.atomic.AtomicLong;

public class LoggerAdapter extends AbstractLogger {
    // 日志接口
    private final BaseLogger logger;
    // jobId
    private final String jobId;
    // jobName
    private final String jobName;
    // 任务id
    private final Long taskId;
    // 分片项Id
    private final Integer shardingItem;
    /**
     * Sequence number for remote records from this adapter; incrementAndGet makes the first record
     * 1, and the counter is not shared between adapters.
     */
    private final AtomicLong index = new AtomicLong();
    // 本地日志
    private final LocalLogger localLogger;

    public LoggerAdapter(String jobId, String jobName, Long taskId, Integer shardingItem) {
        this.localLogger = LocalLogger.getInstance();
        this.logger = ServiceLoader.load(BaseLogger.class).getDefault();
        this.name = "";
        this.jobId = jobId;
        this.jobName = jobName;
        this.taskId = taskId;
        this.shardingItem = shardingItem;
    }

    @Override
    protected void write(LogMessage logMessage) {
        Preconditions.checkNotNull(logMessage);

        // Must run before both buildDisplayLog calls, otherwise the local line could print empty
        // jobId, taskId and sharding brackets.
        fillTriggerRelatedInfo(logMessage);

        // 写入本地日志
        String localMessage = logMessage.buildDisplayLog(LogDisplayConfig.getLocalLogDisplayConfig());
        localLogger.keepACopy(localMessage);

        String remoteLogMessage = logMessage.buildDisplayLog(LogDisplayConfig.getRemoteLogDisplayConfig());
        // The sharding item is not among these arguments, and the remote preset also keeps it out
        // of the text.
        LoggerMessage record = new LoggerMessage(index.incrementAndGet(), remoteLogMessage, jobId, jobName, taskId);
        logger.log(ImmutableList.of(record));
    }

    /**
     * 填充日志触发相关信息
     * @param logMessage
     */
    private void fillTriggerRelatedInfo(LogMessage logMessage) {
        logMessage.setJobId(jobId);
        logMessage.setJobName(jobName);
        logMessage.setTaskId(taskId);
        logMessage.setShardingItem(shardingItem);
    }
}
