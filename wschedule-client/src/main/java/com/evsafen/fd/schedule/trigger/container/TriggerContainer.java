/*
 * Contract for the client-side container that starts, stops and inspects scheduled task workers by
 * job name and task id; it is marked @SPI with the name default.
 */
package com.evsafen.fd.schedule.trigger.container;

import com.evsafen.api.pojo.Status;
import com.evsafen.common.extension.SPI;
import com.evsafen.fd.schedule.ACKMessage;
import com.evsafen.fd.schedule.TriggerMessage;

@SPI("default")
public interface TriggerContainer {

    /**
     * 中断任务
     */
    Status unTrigger(String jobName, Long taskId, String reason);

    /**
     * 触发任务
     */
    void trigger(TriggerMessage message);

    /**
     * 获取指定任务的堆栈信息
     */
    String getStackTrace(String jobName);

    /**
     * 当前容器是否包含该任务
     *
     * @param jobName 任务名称
     * @param taskId  任务ID
     * @return true表示包含
     */
    Boolean contain(String jobName, Long taskId);

    /**
     * Returns the stored ack for a task id.
     */
    ACKMessage acquireAck(Long taskId);
}
