/*
 * Extension point for publishing and withdrawing a per-job trigger service, with postConstruct
 * taking the port to serve on.
 */
package com.evsafen.fd.schedule.export;

import com.evsafen.common.extension.SPI;
import com.evsafen.fd.schedule.WScheduleJobInvocation;

@SPI(value = "default")
public interface TriggerServiceExporter {

    void postConstruct(Integer port);

    /**
     * 将任务约束的job添加到缓存
     */
    void export(String jobName, WScheduleJobInvocation invocation);

    /**
     * 将任务对应的服务从缓存中删除
     */
    void unExport(String jobName);

}
