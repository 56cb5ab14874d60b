/*
 * Implements the TriggerService RPC interface by forwarding each call to the TriggerContainer and
 * wrapping the result in RpcResult. Trigger, kill, stack-trace, contains and ACK requests each map
 * to one container call. fetchLogs always throws UnsupportedOperationException.
 */
package com.evsafen.fd.schedule.trigger;

import com.evsafen.api.pojo.RpcResult;
import com.evsafen.fd.schedule.ACKMessage;
import com.evsafen.fd.schedule.RpcLogs;
import com.evsafen.fd.schedule.TriggerMessage;
import com.evsafen.fd.schedule.service.TriggerService;
import com.evsafen.fd.schedule.trigger.container.TriggerContainer;

import javax.annotation.Resource;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * @description: wschedule导出接口实现 ..
 */
class TriggerServiceSupport implements TriggerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TriggerServiceSupport.class);

    @Resource
    private TriggerContainer triggerContainer;

    @Override
    public RpcResult<String> kill(String jobName, Long taskId) {

        LOGGER.info("中断任务. 任务名称: {}, 任务ID: {}", jobName, taskId);
        // The container's unTrigger result becomes the RpcResult value, with a fixed
        // manual-termination reason passed in.
        return RpcResult.create(triggerContainer.unTrigger(jobName, taskId, "任务被手动终止"), null);
    }

    @Override
    public RpcResult<RpcLogs> fetchLogs(DateTime startTime, Long taskId, Integer from) {

        throw new UnsupportedOperationException("您目前使用的wschedule client已经不需要从本地读取日志文件了,请联系FD开发帮助您修改配置");
    }

    @Override
    public RpcResult<String> invoke(TriggerMessage message) {

        LOGGER.info("接受调度指令成功. 调度参数: {}", message);
        // Success is returned once trigger returns; an exception from it propagates to the RPC
        // caller.
        triggerContainer.trigger(message);
        return RpcResult.success(null);
    }

    @Override
    public RpcResult<String> getStackTrace(String jobName) {

        LOGGER.info("查询任务执行状态. 任务名称: {}", jobName);
        String stackTrace = triggerContainer.getStackTrace(jobName);
        // A null or blank stack trace is reported as an error rather than as an empty success.
        if (!StringUtils.hasText(stackTrace)) {

            LOGGER.warn("查询任务执行状态失败, 任务不存在. 任务名称: {}", jobName);
            return RpcResult.error("worker thread is already done, probably not success for acknowledge");
        }
        return RpcResult.success(stackTrace);
    }

    @Override
    public RpcResult<Boolean> contains(String jobName, Long taskId) {

        return RpcResult.success(triggerContainer.contain(jobName, taskId));
    }

    @Override
    public RpcResult<ACKMessage> acquireAck(String jobName, Long taskId) {

        LOGGER.info("查询任务ACK状态. 任务名称: {}, 任务ID: {}", jobName, taskId);

        // The ACK is looked up by task id alone; jobName is only logged.
        ACKMessage ackMessage = triggerContainer.acquireAck(taskId);
        if (ackMessage == null) {

            // No ACK for the task is an error result, not a success carrying null.
            return RpcResult.error("未获取到结果");
        }
        return RpcResult.success(ackMessage);
    }
}
