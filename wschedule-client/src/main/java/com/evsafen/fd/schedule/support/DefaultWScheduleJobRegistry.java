/*
 * Holds the registered job invocations by name and publishes each one through the "default"
 * trigger service exporter. Registering puts the invocation into the concurrent map, then exports
 * it. Unregistering unexports it, then removes it, under a lock. invoke looks up the invocation by
 * the context's job name and runs it through that context.
 */
package com.evsafen.fd.schedule.support;

import com.google.common.collect.Maps;
import com.evsafen.fd.schedule.AbstractWScheduleJobRegistry;
import com.evsafen.fd.schedule.WScheduleJobContext;
import com.evsafen.fd.schedule.WScheduleJobInvocation;
import com.evsafen.fd.schedule.export.TriggerServiceExporter;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 实现类 ..
 */
class DefaultWScheduleJobRegistry<Invocation extends WScheduleJobInvocation> extends AbstractWScheduleJobRegistry<Invocation> {

    private static final Logger logger = LoggerFactory.getLogger(DefaultWScheduleJobRegistry.class);

    protected final ConcurrentMap<String, Invocation> invocations = Maps.newConcurrentMap(); //任务map

    private final ReentrantLock unRegisterLock = new ReentrantLock(); //取消注册锁

    @Resource(name = "default")
    private TriggerServiceExporter triggerServiceExporter; //调度服务导出器

    @Override
    protected void doUnRegister(String jobName) {

        // Checked before taking the lock; an unknown name only logs a warning.
        if (!invocations.containsKey(jobName)) {

            logger.warn("任务{}未注册", jobName);
            return;
        }
        // Serialises unregistering only; doRegister does not take this lock.
        unRegisterLock.lock();
        try {

            triggerServiceExporter.unExport(jobName);
            // Removal happens after unexport, so if unExport throws, the entry stays registered
            // and the exception is only logged.
            invocations.remove(jobName);
        } catch (Exception e) {

            logger.warn("任务" + jobName + "取消注册异常", e);
        } finally {

            unRegisterLock.unlock();
        }
    }

    @Override
    protected void doRegister(String jobName, Invocation invocation) {

        // putIfAbsent() is tried first so that a duplicate name fails before export and leaves the
        // earlier invocation in the map.
        WScheduleJobInvocation source = invocations.putIfAbsent(jobName, invocation);
        if (source != null) {

            throw new IllegalArgumentException("重复任务注册. jobName: " + jobName + ", source: " + source.toString() + ", target: " + invocation.toString());
        }
        // If export throws, the invocation has already been put in the map and stays there.
        triggerServiceExporter.export(jobName, invocation);
    }

    @Override
    protected boolean doContains(String jobName) {

        return invocations.containsKey(jobName);
    }

    @Override
    public void invoke(WScheduleJobContext context) {

        logger.info("开始调用任务, 任务名称: {}", context.getJobName());

        String jobName = context.getJobName();
        Invocation invocation = invocations.get(jobName);
        // A context whose job name was never registered fails with IllegalStateException.
        if (invocation == null) {

            throw new IllegalStateException("任务列表中不包含当前任务: " + jobName + ", 上下文: " + context);
        }

        // The cast below requires a DefaultWScheduleJobContext; any other context type fails with
        // ClassCastException.
        logger.info("匹配到任务 {}", context.getJobName());

        ((DefaultWScheduleJobContext) context).invoke(invocation);
    }
}
