/*
 * Keeps the live workers of each job, starts them on a shared pool when a trigger message arrives,
 * and removes them again. trigger merges the message's tasks into the job's worker map through
 * asWorkerMap and starts only the tasks that were not already present. For each task it starts, it
 * adds a completion listener that calls unTrigger to drop the entry. A task that fails to start is
 * removed at once and acked as failed. trigger and unTrigger share one lock, while getStackTrace
 * and contain read the concurrent maps without it.
 */
package com.evsafen.fd.schedule.trigger.container;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.evsafen.api.pojo.Status;
import com.evsafen.common.concurrent.ManagedExecutors;
import com.evsafen.common.metrics.Metrics;
import com.evsafen.common.util.JSON;
import com.evsafen.fd.schedule.ACKMessage;
import com.evsafen.fd.schedule.ShardingItem;
import com.evsafen.fd.schedule.TriggerMessage;
import com.evsafen.fd.schedule.ack.AckHelper;
import com.evsafen.fd.schedule.ack.Acknowledge;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

class DefaultTriggerContainer implements TriggerContainer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTriggerContainer.class);

    /**
     * Maps job name to task id to worker; in sharding mode the inner key is the sharding task id.
     * unTrigger removes a job's entry once its last worker goes, so an empty inner map is not
     * kept.
     */
    private final Map<String, Map<Long, ScheduleJobWorker>> scheduleWorkers = Maps.newConcurrentMap();

    /**
     * Serializes trigger and unTrigger. It must be reentrant because a completion listener can run
     * unTrigger on the thread still inside trigger, when the future is already done as the
     * listener is added.
     */
    private final ReentrantLock taskLock = new ReentrantLock();

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Shared by every worker this container creates; trigger treats a RejectedExecutionException
     * from it as a full pool.
     */
    private ListeningExecutorService executor = MoreExecutors.listeningDecorator(ManagedExecutors.newCachedThreadPool(0, 50, 0, "wschedule"));

    @Resource
    private Acknowledge acknowledge;

    @Override
    public Status unTrigger(String jobName, Long taskId, String reason) {
        taskLock.lock();
        try {
            Map<Long, ScheduleJobWorker> workers = scheduleWorkers.get(jobName);
            // Both not-found cases answer with the same code 10 status rather than an error, so
            // stopping a task that already finished does no harm.
            if (CollectionUtils.isEmpty(workers)) {
                return Status.create(10, "未发现任务线程, 可能已被移除");
            }
            ScheduleJobWorker worker = workers.get(taskId);
            if (worker == null) {
                return Status.create(10, "未发现任务线程, 可能已被移除");
            }
            // stop returns false only when the worker's own task id differs from the one asked
            // for. On true the entry is dropped, and the job entry too once it is empty.
            if (worker.stop(taskId, reason)) {
                workers.remove(taskId);
                if (workers.isEmpty()) {
                    scheduleWorkers.remove(jobName);
                }
                LOGGER.warn("schedule job worker [jobName:{}][taskId:{}] was stoped, because cause reason is {}", jobName, taskId, reason);
                return Status.success();
            }
            return Status.error("任务线程移除失败");

        } catch (Exception e) {
            LOGGER.error("schedule job worker [jobName:" + jobName + "][taskId:" + taskId + "] remove fail", e);
            return Status.error("任务线程移除失败");
        } finally {
            taskLock.unlock();
        }
    }

    @Override
    public void trigger(TriggerMessage message) {

        taskLock.lock();
        try {
            Map<Long, ScheduleJobWorker> source = scheduleWorkers.get(message.getJobName());
            // Workers already running for the job are not started again.
            Set<Long> running = source == null ? Collections.emptySet() : new HashSet<>(source.keySet());

            // asWorkerMap adds into the existing map when there is one, so the snapshot above is
            // what tells old workers from new. Example: running is {1} and the sharding items are
            // 1 and 2, so workers becomes {1, 2} and only 2 is started.
            Map<Long, ScheduleJobWorker> workers = asWorkerMap(message, source);

            // Needed when the job had no map yet; otherwise this puts back the same instance.
            scheduleWorkers.put(message.getJobName(), workers);

            // 依次遍历所有任务，并启动线程执行，如果拒绝则进行拒绝
            Iterator<Map.Entry<Long, ScheduleJobWorker>> iterator = workers.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<Long, ScheduleJobWorker> next = iterator.next();
                Long taskId = next.getKey();
                if (running.contains(taskId)) {
                    continue;
                }
                ScheduleJobWorker worker = next.getValue();
                try {
                    LOGGER.info("启动 WSchedule 工作线程, taskId: {}", taskId);
                    ListenableFuture<Void> future = worker.start();
                    // directExecutor runs the listener on the thread that completes the future, or
                    // right here if it is already done, so unTrigger drops the entry whether the
                    // task ended normally, failed or was cancelled.
                    future.addListener(() -> {
                        if (future.isDone()) {
                            unTrigger(message.getJobName(), taskId, "任务线程已完成");
                        }
                    }, MoreExecutors.directExecutor());
                } catch (RejectedExecutionException e) {
                    // 线程拒绝执行
                    iterator.remove();
                    // The iterator removal above has already taken the rejected worker out of the
                    // live map, so contain no longer reports it; the ack passes null as the nano
                    // start time because the worker never ran.
                    Metrics.counter("wschedule.job.error.count").tag("reason", "execution_rejected").tag("jobName", message.getJobName()).get().inc();
                    logger.error("wschedule线程池满 任务{} taskId{} 拒绝执行", message.getJobName(), taskId);
                    AckHelper.ack(message, taskId, System.currentTimeMillis(), null, "线程池已满,无法再接纳任务", false);
                } catch (Throwable e) {
                    // 创建线程失败
                    iterator.remove();
                    LOGGER.error("WSchedule执行任务{} taskId:{}出现异常", message.getJobName(), message.getTaskId(), e);
                    Metrics.counter("wschedule.job.error.count").tag("jobName", message.getJobName()).tag("reason", "thread_create_error").tag("exceptionType", e.getClass().getCanonicalName()).get().inc();
                    // An OutOfMemoryError is counted twice: once under thread_create_error with
                    // its type, and again under oom_error.
                    if (e instanceof OutOfMemoryError) {
                        Metrics.counter("wschedule.job.error.count").tag("reason", "oom_error").tag("jobName", message.getJobName()).get().inc();
                    }
                    AckHelper.ack(message, taskId, System.currentTimeMillis(), null, "client执行出现异常:" + e.getMessage(), false);
                }
            }
        } catch (Exception e) {
            // Failures outside a single worker start, such as while building the worker map, are
            // only logged and counted; no ack is sent for them.
            LOGGER.error("wschedule#trigger 任务调度出现异常 jobName:[{}] taskId:[{}]", message.getJobName(), message.getTaskId(), e);
            Metrics.counter("wschedule.job.error.count").tag("jobName", message.getJobName()).tag("reason", "trigger_invoke_error").tag("exceptionType", e.getClass().getCanonicalName()).get().inc();
        } finally {
            taskLock.unlock();
        }
    }

    /**
     * Adds one worker per sharding item, or one for the plain task id, into source or into a fresh
     * concurrent map when source is null. Ids already in source are skipped with a warning, so a
     * repeated trigger neither replaces nor restarts a worker.
     */
    private Map<Long, ScheduleJobWorker> asWorkerMap(TriggerMessage message, Map<Long, ScheduleJobWorker> source) {
        Map<Long, ScheduleJobWorker> workers = source != null ? source : Maps.newConcurrentMap();

        // 如果是分片模式
        if (message.getShardingMode()) {
            for (ShardingItem shardingItem : message.getShardingItems()) {
                // 不允许重复执行分片任务
                if (source != null && source.get(shardingItem.getShardingTaskId()) != null) {
                    LOGGER.warn("重复执行分片任务 {}, shardingTaskId: {}, 分片项: {}", message.getJobName(), shardingItem.getShardingTaskId(), shardingItem.getItemId());
                    continue;
                }

                ScheduleJobWorker worker = new ScheduleJobWorker(executor, message, shardingItem);
                workers.put(shardingItem.getShardingTaskId(), worker);
            }
        } else {
            if (!CollectionUtils.isEmpty(source) && source.get(message.getTaskId()) != null) {
                LOGGER.warn("重复执行任务 {}, taskId: {}", message.getJobName(), message.getTaskId());
            } else {
                ScheduleJobWorker worker = new ScheduleJobWorker(executor, message);
                workers.put(message.getTaskId(), worker);
            }
        }
        return workers;
    }

    @Override
    public String getStackTrace(String jobName) {
        Map<Long, ScheduleJobWorker> workers = scheduleWorkers.get(jobName);
        if (!CollectionUtils.isEmpty(workers)) {
            // Serializes a JSON object mapping each task id to that worker's stack text; the
            // result is null when the job has no workers.
            return JSON.writeValueAsString(Maps.transformValues(workers, ScheduleJobWorker::extractStackTrace));
        }
        return null;
    }

    @Override
    public Boolean contain(String jobName, Long taskId) {
        Map<Long, ScheduleJobWorker> workers = scheduleWorkers.get(jobName);
        if (CollectionUtils.isEmpty(workers)) {
            return false;
        }
        ScheduleJobWorker worker = workers.get(taskId);
        // Checks both the map key and the worker's own id.
        return worker != null && worker.matchTask(taskId);
    }

    @Override
    public ACKMessage acquireAck(Long taskId) {
        // Looks the ack up by task id alone, without the job name.
        return acknowledge.get(taskId);
    }
}
