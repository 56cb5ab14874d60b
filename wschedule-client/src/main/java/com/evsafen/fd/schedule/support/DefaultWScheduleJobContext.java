/*
 * Builds the per-run context of a job from a trigger message and an optional sharding item, then
 * runs an invocation inside it. The constructor merges the job's JSON parameters with the shard's
 * JSON parameters into one read-only view. It takes the task id from the shard when there is one
 * and from the message otherwise. It then creates a job logger tagged with job id, name, task id
 * and shard. invoke wraps the call in start and end log lines and turns any failure into
 * WScheduleException.
 */
package com.evsafen.fd.schedule.support;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.evsafen.common.io.MapReader;
import com.evsafen.common.util.JSON;
import com.evsafen.fd.schedule.ShardingItem;
import com.evsafen.fd.schedule.TriggerMessage;
import com.evsafen.fd.schedule.WScheduleJobContext;
import com.evsafen.fd.schedule.WScheduleJobInvocation;
import com.evsafen.fd.schedule.exception.WScheduleException;
import com.evsafen.fd.schedule.logger.LoggerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * @description: 实现类 ..
 */
public class DefaultWScheduleJobContext extends WScheduleJobContext {

    /**
     * Lets the JSON reader turn a JSON object with string values into a HashMap of strings.
     */
    private static final TypeReference<HashMap<String, String>> CONVERT = new TypeReference<HashMap<String, String>>() {
    };

    private String jobName; //任务名称

    private Long taskId; //任务id

    private MapReader<String> parameters; //调度参数

    private Logger logger; //任务日志实现

    private TriggerMessage triggerMessage; //调度指令

    private Thread current; //当前线程

    private Integer shardingCount; //分片总数

    /**
     * Stays null when no ShardingItem is given; invoke picks its log format from this.
     */
    private Integer shardingItem; //分片序号

    public DefaultWScheduleJobContext(TriggerMessage triggerMessage, Thread current) {
        this(triggerMessage, null, current);
    }

    public DefaultWScheduleJobContext(TriggerMessage triggerMessage, ShardingItem shardingItem, Thread current) {

        // getJobParams() must be non-null because it is trimmed below.
        jobName = triggerMessage.getJobName();

        //解析任务参数
        String jobParams = triggerMessage.getJobParams().trim();
        Map<String, String> params = Maps.newHashMap();
        // Blank or whitespace-only job params leave the map empty instead of being parsed.
        if (StringUtils.hasText(jobParams)) {

            Map<String, String> paramMap = JSON.readValue(jobParams, CONVERT);
            params.putAll(paramMap);
        }

        if (shardingItem != null) {

            this.shardingItem = shardingItem.getItemId();
            // Shard params are added after job params, so the shard wins on a shared key: job
            // {"a":"1"} and shard {"a":"2","b":"3"} give a=2, b=3.
            if (StringUtils.hasText(shardingItem.getParams())) {

                Map<String, String> paramMap = JSON.readValue(shardingItem.getParams(), CONVERT);
                params.putAll(paramMap);
            }
            // A sharded run reports the shard's own task id, not the message's task id.
            taskId = shardingItem.getShardingTaskId();
        } else {

            taskId = triggerMessage.getTaskId();
        }

        // Built after shardingItem and taskId are set, so the logger carries the shard id, or null
        // when unsharded.
        logger = new LoggerAdapter(String.valueOf(triggerMessage.getJobId()), jobName, taskId, this.shardingItem);
        parameters = MapReader.from(params);

        this.triggerMessage = triggerMessage;
        this.current = current;
        // The total shard count comes from the message even when this context has no shard.
        shardingCount = triggerMessage.getShardingCount();
    }

    @Override
    public String getJobName() {

        return jobName;
    }

    @Override
    public Logger getLogger() {

        return logger;
    }

    @Override
    public Thread getCurrentThread() {

        return current;
    }

    @Override
    public MapReader<String> getParameters() {

        return parameters;
    }

    @Override
    public Integer getShardingItem() {

        return shardingItem;
    }

    @Override
    public Integer getShardingCount() {

        return shardingCount;
    }

    @Override
    public Long getTaskId() {

        return taskId;
    }

    <Invocation extends WScheduleJobInvocation> void invoke(Invocation invocation) {

        // Package-private; DefaultWScheduleJobRegistry reaches it by casting the context.
        try {

            if (shardingItem != null) {

                // Logs the message's task id, which for a sharded run can differ from getTaskId().
                logger.info("调度任务[{}][taskId:{}][分片项:{}]开始执行...", invocation.toString(), triggerMessage.getTaskId(), shardingItem);
            } else {

                logger.info("调度任务[{}][taskId:{}]开始执行...", invocation.toString(), triggerMessage.getTaskId());
            }
            // The raw params string is JSON-encoded, so it appears quoted and escaped in the log.
            logger.info("任务参数: {}", JSON.writeValueAsString(triggerMessage.getJobParams()));
            invocation.invoke();
        } catch (Throwable throwable) {

            logger.error("调度任务[" + invocation.toString() + "]执行异常", throwable);
            // Any throwable, including errors, leaves this method as a WScheduleException after it
            // is logged to the job logger.
            throw new WScheduleException(throwable);
        } finally {

            // Runs on success and on failure, so every start line is paired with an end line.
            if (shardingItem != null) {

                logger.info("调度任务[{}][taskId:{}][分片项:{}]结束执行...", invocation.toString(), triggerMessage.getTaskId(), shardingItem);
            } else {

                logger.info("调度任务[{}][taskId:{}]结束执行...", invocation.toString(), triggerMessage.getTaskId());
            }
        }
    }
}
