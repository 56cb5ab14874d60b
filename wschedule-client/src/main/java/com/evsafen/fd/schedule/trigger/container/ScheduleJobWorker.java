/*
 * Wraps one task or sharding item as a Callable that runs on the pool. start submits it through
 * Tracers.wrap and keeps the future; call records the running thread, and doRun then builds a job
 * context, invokes the default registry and acks the outcome in every case. stop cancels the
 * future while the worker is still queued and interrupts its thread once it runs;
 * extractStackTrace reads that same thread.
 */
package com.evsafen.fd.schedule.trigger.container;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.metrics.Metrics;
import com.evsafen.common.metrics.metric.Timer;
import com.evsafen.fd.schedule.AbstractWScheduleJobRegistry;
import com.evsafen.fd.schedule.ShardingItem;
import com.evsafen.fd.schedule.TriggerMessage;
import com.evsafen.fd.schedule.WScheduleJobContext;
import com.evsafen.fd.schedule.WScheduleJobRegistry;
import com.evsafen.fd.schedule.ack.AckHelper;
import com.evsafen.fd.schedule.exception.WScheduleException;
import com.evsafen.fd.schedule.support.DefaultWScheduleJobContext;
import com.evsafen.fd.trace.util.Tracers;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * 任务线程封装
 */
class ScheduleJobWorker implements Callable<Void> {

    private final ListeningExecutorService executorService;

    private final TriggerMessage message;

    private final ShardingItem shardingItem;

    /**
     * Set only in call, so null means the worker has not begun to run; stop and extractStackTrace
     * branch on it.
     */
    private Thread current;

    /**
     * The submitted task, so that a worker still queued on the pool can be cancelled.
     */
    private ListenableFuture<Void> future;

    /**
     * Filled in by stop and read only by the interrupted ack in doRun.
     */
    private String interruptReason;

    /**
     * Wall-clock milliseconds for the ack; it is passed alongside the separate nanoTime start
     * taken in doRun.
     */
    private Long executeStartTime = 0L;

    private Long taskId;

    public ScheduleJobWorker(ListeningExecutorService executorService, TriggerMessage message) {
        this(executorService, message, null);
    }

    public ScheduleJobWorker(ListeningExecutorService executorService, TriggerMessage message, ShardingItem shardingItem) {
        this.executorService = executorService;
        this.message = message;
        this.shardingItem = shardingItem;
        // In sharding mode the id comes from the sharding item, so the three-argument constructor
        // with a non-null item is needed then.
        this.taskId = message.getShardingMode() ? shardingItem.getShardingTaskId() : message.getTaskId();
    }

    /**
     * 执行线程任务
     */
    public ListenableFuture<Void> start() {
        // The stored future is what stop cancels for a worker that is still queued.
        return future = executorService.submit(Tracers.wrap(this));
    }

    public boolean stop(Long taskId, String reason) {
        if (!Objects.equals(taskId, this.taskId)) {
            return false;
        }
        // 中断线程. A worker still queued has no thread yet, so its task is cancelled instead. The
        // reason is set before the interrupt, so the interrupted ack carries it.
        if (current == null) {
            future.cancel(true);
        } else if (!current.isInterrupted()) {
            interruptReason = reason;
            current.interrupt();
        }
        return true;
    }

    @Override
    public Void call() throws Exception {
        current = Thread.currentThread();
        doRun();
        return null;
    }

    protected void doRun() {
        long startTime = System.nanoTime();
        executeStartTime = System.currentTimeMillis();
        String errorMsg = null;
        boolean interrupted = false;
        boolean success = true;
        Timer.Context timer = Metrics.timer("wschedule.job.execute.time").tag("jobName", message.getJobName()).get().time();
        try {
            DefaultWScheduleJobContext context;
            if (message.getShardingMode()) {
                context = new DefaultWScheduleJobContext(message, shardingItem, current);
            } else {
                context = new DefaultWScheduleJobContext(message, current);
            }
            WScheduleJobContext.setCurrentContext(context);
            ((AbstractWScheduleJobRegistry) ServiceLoader.load(WScheduleJobRegistry.class).getDefault()).invoke(context);
        } catch (Throwable e) {
            // interrupted is set only when the caught throwable is itself an InterruptedException,
            // so an interrupt wrapped in another exception is acked as a plain failure with its
            // stack trace.
            if (e instanceof InterruptedException) {
                interrupted = true;
            }
            if (e instanceof WScheduleException) {
                Metrics.counter("wschedule.job.error.count").tag("reason", "execute_invocation").tag("jobName", message.getJobName()).get().inc();
            } else {
                Metrics.counter("wschedule.job.error.count").tag("reason", "execute_worker").tag("jobName", message.getJobName()).get().inc();
            }
            success = false;
            errorMsg = Throwables.getStackTraceAsString(e);
        } finally {
            // 上报执行结果
            if (success) {
                // Exactly one of three acks is sent: success with no message, a forced interrupt
                // flagged true with the stored reason, or a failure carrying the full stack trace.
                AckHelper.ack(message, taskId, executeStartTime, startTime, null, false);
            } else if (interrupted) {
                AckHelper.ack(message, taskId, executeStartTime, startTime,
                        "强制中断, " + interruptReason, true);
            } else {
                AckHelper.ack(message, taskId, executeStartTime, startTime, errorMsg, false);
            }
            // The timer stops after the ack, so its measure includes the time taken to send the
            // ack.
            timer.stop();
        }
    }

    /**
     * 获取堆栈信息
     */
    public String extractStackTrace() {

        // Read once into a local, so both checks and the stack read use the same thread.
        Thread currentThread = current;
        if (currentThread == null) {
            return "thread not started yet...";
        }

        StackTraceElement[] st = currentThread.getStackTrace();
        if (st == null) {
            return "nothing any stack trace...";
        }

        StringBuffer sbf = new StringBuffer();
        for (StackTraceElement element : st) {
            if (sbf.length() > 0) {
                sbf.append(System.getProperty("line.separator")).append("\tat\t");
            }

            sbf.append(MessageFormat.format("{0}.{1}() in {3} line:{2}",
                    element.getClassName(), element.getMethodName(), element.getLineNumber(), element.getFileName()));
            sbf.append("</br>");
        }
        return sbf.toString();
    }

    public boolean matchTask(Long taskId) {
        return Objects.equals(taskId, this.taskId);
    }
}
