// Stand-in for the scheduling centre's job operations: jobs kept in memory, per app (unit).
package com.evsafen.fd.server;

import com.alibaba.dubbo.common.URL;
import com.evsafen.api.pojo.RpcResult;
import com.evsafen.api.pojo.Status;
import com.evsafen.common.util.JSON;
import com.evsafen.fd.schedule.Endpoint;
import com.evsafen.fd.schedule.JobDetail;
import com.evsafen.fd.schedule.JobDetailUpdateRequest;
import com.evsafen.fd.schedule.ShardingItem;
import com.evsafen.fd.schedule.TriggerMessage;
import com.evsafen.fd.schedule.enums.JobOnline;
import com.evsafen.fd.schedule.enums.JobRunMode;
import com.evsafen.fd.schedule.enums.JobStatus;
import com.evsafen.fd.schedule.service.TriggerService;
import com.evsafen.fd.schedule.service.WScheduleOperations;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;

class CentreOperations implements WScheduleOperations {
    private static final TypeReference<HashMap<Integer, Object>> SHARDING_PARAMS = new TypeReference<HashMap<Integer, Object>>() {};

    private final SchedulingCentre centre;
    private final Map<String, Map<String, JobDetail>> jobs = new ConcurrentHashMap<>();
    private final Map<String, List<Endpoint>> endpoints = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    CentreOperations(SchedulingCentre centre) {
        this.centre = centre;
    }

    /**
     * The app's jobs, including those the centre learns from their trigger services in the registry.
     */
    private Map<String, JobDetail> jobsOf(String unit) {
        URL anyGroup = new URL("consumer", "0.0.0.0", 0, TriggerService.class.getName(),
                Collections.singletonMap("group", "*"));
        for (URL provider : UnitRegistry.matching(anyGroup)) {
            if (provider.getParameter("group", "").startsWith(unit + ".") && provider.hasParameter("rs.jobName")) {
                registerJob(unit, provider.getParameter("rs.jobName"));
            }
        }
        return jobs.computeIfAbsent(unit, u -> new ConcurrentHashMap<>());
    }

    private static <T> RpcResult<T> notFound(String unit, String jobName) {
        return RpcResult.create(Status.error("no job " + jobName + " in " + unit), null);
    }

    @Override
    public RpcResult<List<JobDetail>> listJobs(String unit) {
        return RpcResult.success(new ArrayList<>(jobsOf(unit).values()));
    }

    @Override
    public RpcResult<JobDetail> findJobByName(String unit, String jobName) {
        JobDetail job = jobsOf(unit).get(jobName);
        return job == null ? notFound(unit, jobName) : RpcResult.success(job);
    }

    @Override
    public RpcResult<List<Endpoint>> availableEndpoints(String unit, String jobName) {
        URL consumer = new URL("consumer", "0.0.0.0", 0, TriggerService.class.getName(),
                Collections.singletonMap("group", unit + "." + jobName));
        List<Endpoint> result = new ArrayList<>();
        for (URL provider : UnitRegistry.matching(consumer)) {
            result.add(new Endpoint(provider.getHost(), provider.getPort()));
        }
        return RpcResult.success(result);
    }

    @Override
    public RpcResult<List<Endpoint>> configEndpoints(String unit, String jobName, List<Endpoint> targets) {
        if (!jobsOf(unit).containsKey(jobName)) {
            return notFound(unit, jobName);
        }
        endpoints.put(unit + "." + jobName, new ArrayList<>(targets));
        return RpcResult.success(targets);
    }

    @Override
    public RpcResult<JobDetail> configJobDetail(String unit, String jobName, JobDetailUpdateRequest request) {
        JobDetail job = jobsOf(unit).get(jobName);
        if (job == null) {
            return notFound(unit, jobName);
        }
        job.setJobDesc(request.getJobDesc());
        job.setJobParam(request.getJobParam());
        job.setCron(request.getCron());
        job.setLoadBalance(request.getLoadBalance());
        job.setRunMode(request.getRunMode());
        job.setShardingTotal(request.getShardingTotal());
        job.setShardingParam(request.getShardingParam());
        job.setFailover(request.getFailover());
        job.setRetryCount(request.getRetryCount());
        job.setTimeoutThreshold(request.getTimeoutThreshold());
        job.setTimeoutTimeunit(request.getTimeoutTimeunit());
        job.setAlertNotice(request.getAlertNotice());
        return RpcResult.success(job);
    }

    private RpcResult<Boolean> setStatus(String unit, String jobName, JobStatus status) {
        JobDetail job = jobsOf(unit).get(jobName);
        if (job == null) {
            return notFound(unit, jobName);
        }
        job.setStatus(status);
        return RpcResult.success(true);
    }

    @Override
    public RpcResult<Boolean> unregisterJob(String unit, String jobName) {
        return setStatus(unit, jobName, JobStatus.REMOVED);
    }

    @Override
    public RpcResult<Boolean> startJob(String unit, String jobName) {
        return setStatus(unit, jobName, JobStatus.SCHEDULED);
    }

    @Override
    public RpcResult<Boolean> stopJob(String unit, String jobName) {
        return setStatus(unit, jobName, JobStatus.PAUSED);
    }

    @Override
    public RpcResult<Boolean> resumeJob(String unit, String jobName) {
        return setStatus(unit, jobName, JobStatus.SCHEDULED);
    }

    @Override
    public RpcResult<Boolean> triggerSchedule(String unit, String jobName, String param) {
        JobDetail job = jobsOf(unit).get(jobName);
        if (job == null) {
            return notFound(unit, jobName);
        }
        TriggerMessage message = new TriggerMessage();
        message.setJobId(job.getJobId());
        message.setJobName(jobName);
        message.setJobParams(param != null && !param.isEmpty() ? param : job.getJobParam() == null ? "" : job.getJobParam());
        message.setTaskId(ids.incrementAndGet());
        message.setStartTime(DateTime.now());
        if (job.getRunMode() == JobRunMode.Sharding) {
            Map<Integer, Object> params = job.getShardingParam() == null ? Collections.emptyMap()
                    : JSON.readValue(job.getShardingParam(), SHARDING_PARAMS);
            List<ShardingItem> items = new ArrayList<>();
            for (int i = 0; i < job.getShardingTotal(); i++) {
                ShardingItem item = new ShardingItem();
                item.setShardingTaskId(ids.incrementAndGet());
                item.setItemId(i);
                item.setParams(params.containsKey(i) ? JSON.writeValueAsString(params.get(i)) : null);
                items.add(item);
            }
            message.setShardingItems(items);
            message.setShardingCount(job.getShardingTotal());
        }
        System.out.println("[centre] trigger: " + message);
        RpcResult<String> result = centre.triggerService(unit, jobName).invoke(message);
        return result.isSuccess() ? RpcResult.success(true) : RpcResult.create(Status.error(String.valueOf(result)), false);
    }

    @Override
    public RpcResult<Boolean> registerJob(String unit, String jobName) {
        jobs.computeIfAbsent(unit, u -> new ConcurrentHashMap<>()).computeIfAbsent(jobName, name -> {
            JobDetail job = new JobDetail();
            job.setJobId(ids.incrementAndGet());
            job.setApplication(unit);
            job.setJobName(name);
            job.setStatus(JobStatus.UNSTARTED);
            job.setOnline(JobOnline.ONLINE);
            job.setRunMode(JobRunMode.Simple);
            job.setCtime(System.currentTimeMillis());
            return job;
        });
        return RpcResult.success(true);
    }
}
