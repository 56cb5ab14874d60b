package com.evsafen.fd.schedule.service;

import com.evsafen.api.pojo.RpcResult;
import com.evsafen.common.extension.SPI;
import com.evsafen.fd.schedule.ACKMessage;
import com.evsafen.fd.schedule.RpcLogs;
import com.evsafen.fd.schedule.TriggerMessage;

import org.joda.time.DateTime;

/**
 * Extension point whose implementation named "default" is used when no other one is chosen.
 */
@SPI( value = "default")
public interface TriggerService {

    /**
     * [操作] 停止定时任务
     * @param jobName
     * @param taskId
     * @return
     */
    RpcResult<String> kill(String jobName, Long taskId);

    /**
     * [操作] 获取日志
     * @param startTime
     * @param taskId
     * @param offset
     * @return
     */
    RpcResult<RpcLogs> fetchLogs(DateTime startTime, Long taskId, Integer offset);

    /**
     * [操作] 调度
     * @param message
     * @return
     */
    RpcResult<String> invoke(TriggerMessage message);

    /**
     * [查询]
     * @param jobName
     * @param taskId
     * @return
     */
    RpcResult<Boolean> contains(String jobName, Long taskId);

    /**
     * [查询] 获取堆栈, text/plian; charset=UTF-8
     * @param jobName
     * @return
     */
    RpcResult<String> getStackTrace(String jobName);

    /**
     * [查询]
     * @param jobName
     * @param taskId
     * @return
     */
    RpcResult<ACKMessage> acquireAck(String jobName, Long taskId);
}
