/*
 * Gives an application a client for a remote job scheduling service: it can list and inspect jobs,
 * set their endpoints and details, register, start, resume, stop, trigger and remove them. A Dubbo
 * proxy for WScheduleOperations is built once in the constructor, and every remote call goes
 * through it. Where a method comes in a pair, the version without a target application fills in
 * the current application name from EnvironmentSupport. The other version checks its arguments,
 * writes a formatted line to the local logger, calls the remote service, warns when the RpcResult
 * reports failure, and wraps any exception in WScheduleException. Registration also records the
 * invocation in a locally loaded WScheduleJobRegistry, and resolves placeholders in the job name
 * only after setBeanFactory has supplied a configurable bean factory.
 */
package com.evsafen.fd.schedule.sdk.support;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.evsafen.api.pojo.RpcResult;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.util.Safes;
import com.evsafen.fd.schedule.Endpoint;
import com.evsafen.fd.schedule.JobDetail;
import com.evsafen.fd.schedule.JobDetailUpdateRequest;
import com.evsafen.fd.schedule.JobDetailUpdateRequestValidator;
import com.evsafen.fd.schedule.WScheduleConstant;
import com.evsafen.fd.schedule.WScheduleJobInvocation;
import com.evsafen.fd.schedule.WScheduleJobRegistry;
import com.evsafen.fd.schedule.WScheduleJobRegistryCallBack;
import com.evsafen.fd.schedule.exception.WScheduleException;
import com.evsafen.fd.schedule.logger.local.LocalLogger;
import com.evsafen.fd.schedule.sdk.WScheduleJobTemplate;
import com.evsafen.fd.schedule.sdk.WScheduleRegistryTemplate;
import com.evsafen.fd.schedule.service.WScheduleOperations;
import com.evsafen.fd.schedule.support.EnvironmentSupport;
import com.evsafen.fd.schedule.support.JobNameReWriteSupport;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Acts as both the job template and the registry template, so one instance serves queries, control
 * calls and dynamic registration.
 */
public class WScheduleTemplateSupport implements WScheduleJobTemplate, WScheduleRegistryTemplate, BeanFactoryAware {

    private static final Logger logger = LoggerFactory.getLogger(WScheduleTemplateSupport.class);

    /**
     * Stays null until Spring calls setBeanFactory; while null, resolve only trims job names.
     */
    private BeanFactory beanFactory;

    /**
     * Receives a formatLog line before each remote or registry call, so every operation is traced
     * even when it later fails.
     */
    private final LocalLogger localLogger;

    /**
     * Dubbo proxy created in the constructor; shared by every remote operation of this instance.
     */
    private final WScheduleOperations wScheduleOperations;

    /**
     * Default extension from ServiceLoader, obtained when the instance is created; it holds the
     * local invocations of registered jobs, and unregisterJob touches only this registry.
     */
    private WScheduleJobRegistry wScheduleJobRegistry = ServiceLoader.load(WScheduleJobRegistry.class).getDefault();

    @Override
    public List<JobDetail> listJobs() throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        return listJobs(currentApplication);
    }

    @Override
    public List<JobDetail> listJobs(String targetAppName) throws WScheduleException {
        // Fails with IllegalArgumentException before the try block, so this check is not wrapped
        // in WScheduleException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(targetAppName), "targetAppName必须传递");
        try {
            localLogger.log(formatLog("listJobs", targetAppName));
            final RpcResult<List<JobDetail>> result = wScheduleOperations.listJobs(targetAppName);
            // A failed result only produces a warning; the caller still gets whatever data the
            // result carries, passed through Safes.of.
            if (!result.isSuccess()) {
                logger.warn("查询应用{}下注册的所有任务失败，请求dubbo返回结果:{}", targetAppName, result);
            }
            return Safes.of(result.getData());
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public Optional<JobDetail> findJobByName(String jobName) throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        return findJobByName(currentApplication, jobName);
    }

    @Override
    public Optional<JobDetail> findJobByName(String targetAppName, String jobName) throws WScheduleException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(targetAppName), "targetAppName必须传递");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        try {
            localLogger.log(formatLog("findJobByName", targetAppName, jobName));
            final RpcResult<JobDetail> result = wScheduleOperations.findJobByName(targetAppName, jobName);
            if (!result.isSuccess()) {
                logger.warn("查询应用{}下任务{}的详情信息失败，请求dubbo返回结果:{}", targetAppName, jobName, result);
            }
            // Optional.ofNullable turns a null payload, such as one from a failed result, into an
            // empty Optional instead of throwing.
            return Optional.ofNullable(result.getData());
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public List<Endpoint> availableEndpoints(String jobName) throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        return availableEndpoints(currentApplication, jobName);
    }

    @Override
    public List<Endpoint> availableEndpoints(String targetAppName, String jobName) throws WScheduleException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(targetAppName), "targetAppName必须传递");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        try {
            localLogger.log(formatLog("availableEndpoints", targetAppName, jobName));
            final RpcResult<List<Endpoint>> result = wScheduleOperations.availableEndpoints(targetAppName, jobName);
            if (!result.isSuccess()) {
                logger.warn("查询应用{}下任务{}的可用节点失败，请求dubbo返回结果:{}", targetAppName, jobName, result);
            }
            // As in listJobs, a failed lookup is not raised as an error; only the warning above
            // records it.
            return Safes.of(result.getData());
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public void configEndpoints(String jobName, List<Endpoint> endpoints) throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        configEndpoints(currentApplication, jobName, endpoints);
    }

    @Override
    public void configEndpoints(String targetAppName, String jobName, List<Endpoint> endpoints) throws WScheduleException {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(targetAppName), "targetAppName必须传递");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        // Endpoints must be non-null and non-empty; this check has no message, unlike the two
        // above.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(endpoints));
        try {
            // Endpoints are written to the log as JSON, so a serialization failure is also wrapped
            // in WScheduleException.
            localLogger.log(formatLog("configEndpoints", targetAppName, jobName, WScheduleConstant.JSON_MAPPER.writeValueAsString(endpoints)));
            final RpcResult<List<Endpoint>> result = wScheduleOperations.configEndpoints(targetAppName, jobName, endpoints);
            // The method returns nothing, so a remote failure shows up only in this warning and
            // the caller returns normally.
            if (!result.isSuccess()) {
                logger.warn("配置应用{}下任务{}的可用节点{}失败，请求dubbo返回结果:{}", targetAppName, jobName, endpoints, result);
            }
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public void configJobDetail(String jobName, JobDetailUpdateRequest request) throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        configJobDetail(currentApplication, jobName, request);
    }

    @Override
    public void configJobDetail(String targetAppName, String jobName, JobDetailUpdateRequest request) throws WScheduleException {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(targetAppName), "targetAppName必须传递");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        Preconditions.checkNotNull(request);
        try {
            // Validation runs before any logging or remote call. Its IllegalArgumentException is
            // thrown inside the try block, so the caller receives it wrapped in
            // WScheduleException.
            final JobDetailUpdateRequestValidator.BindingResult bindingResult = JobDetailUpdateRequestValidator.validator(request);
            if (bindingResult.hasErrors()) {
                throw new IllegalArgumentException("参数校验错误：" + bindingResult.getErrors());
            }
            localLogger.log(formatLog("configJobDetail", targetAppName, jobName, WScheduleConstant.JSON_MAPPER.writeValueAsString(request)));
            final RpcResult<JobDetail> result = wScheduleOperations.configJobDetail(targetAppName, jobName, request);
            // As in configEndpoints, the returned JobDetail is dropped and a failure is only
            // logged.
            if (!result.isSuccess()) {
                logger.warn("配置应用{}下任务{}的信息{}失败，请求dubbo返回结果:{}", targetAppName, jobName, request, result);
            }
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public void registerJob(String jobName, WScheduleJobInvocation wScheduleJobInvocation) throws WScheduleException {
        // Registration always targets the current application; there is no overload that takes
        // another application.
        final String currentApplication = EnvironmentSupport.appName();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        Preconditions.checkNotNull(wScheduleJobInvocation);
        // Trims the name and resolves placeholders, for example " ${job.name} " with
        // job.name=syncOrders becomes "syncOrders".
        jobName = resolve(jobName);
        if (!StringUtils.hasText(jobName)) {
            throw new RuntimeException("动态注册WSchedule任务，任务名称不能为空");
        }
        // A name still wrapped in ${ } means resolution did not replace it, for instance because
        // no bean factory was set.
        if (jobName.startsWith("${") && jobName.endsWith("}")) {
            throw new RuntimeException("动态注册WSchedule任务，任务名称无法解析");
        }
        // Lengths of 50 or more are rejected, so a 49-character name passes and a 50-character
        // name fails.
        if (Integer.compare(jobName.length(), 50) >= 0) {
            throw new RuntimeException("动态注册WSchedule任务，任务名称长度不能超过50.");
        }
        try {
            localLogger.log(formatLog("registerJob", currentApplication, jobName));
            // The local registry is updated first; if it throws, the remote registration below
            // never runs.
            wScheduleJobRegistry.register(jobName, wScheduleJobInvocation);
            // The RpcResult is ignored here, so a remote failure that returns normally is not
            // reported.
            wScheduleOperations.registerJob(currentApplication, jobName);
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public void registerJob(String jobName, WScheduleJobInvocation wScheduleJobInvocation, JobDetailUpdateRequest request) throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        Preconditions.checkNotNull(wScheduleJobInvocation);
        // Kept in a final local because the anonymous callback below captures it along with
        // currentApplication and request.
        final String jobNameF = resolve(jobName);
        if (!StringUtils.hasText(jobNameF)) {
            throw new RuntimeException("动态注册WSchedule任务，任务名称不能为空");
        }
        if (jobNameF.startsWith("${") && jobNameF.endsWith("}")) {
            throw new RuntimeException("动态注册WSchedule任务，任务名称无法解析");
        }
        if (Integer.compare(jobNameF.length(), 50) >= 0) {
            throw new RuntimeException("动态注册WSchedule任务，任务名称长度不能超过50.");
        }
        try {
            localLogger.log(formatLog("registerJob", currentApplication, jobNameF, WScheduleConstant.JSON_MAPPER.writeValueAsString(request)));
            // Remote registration and optional detail configuration are deferred until the
            // registry calls onComplete, so they run only after local registration succeeds;
            // whether that happens on this thread depends on the registry.
            wScheduleJobRegistry.register(jobNameF, wScheduleJobInvocation, new WScheduleJobRegistryCallBack() {
                @Override
                public void onComplete() {
                    wScheduleOperations.registerJob(currentApplication, jobNameF);
                    // A null request is allowed here, unlike in configJobDetail; the job is then
                    // registered with its default details.
                    if (request != null) {
                        // Details are applied under the rewritten name rather than the registered
                        // name. configJobDetail validates the request, and a failure there
                        // surfaces from onComplete as WScheduleException.
                        final String reWriteJobName = JobNameReWriteSupport.rewrite(jobNameF);
                        configJobDetail(currentApplication, reWriteJobName, request);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // The registry's error is rethrown from inside the callback; it reaches this
                    // caller only if the registry invokes onError on the calling thread.
                    throw new WScheduleException(e);
                }
            });
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public void unregisterJob(String jobName) throws WScheduleException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        try {
            // Only local state changes here; removeJob is the method that removes the job on the
            // remote side.
            localLogger.log(formatLog("unregisterJob", jobName));
            wScheduleJobRegistry.unRegister(jobName);
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public Optional<Boolean> startJob(String jobName) throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        return startJob(currentApplication, jobName);
    }

    @Override
    public Optional<Boolean> startJob(String targetAppName, String jobName) throws WScheduleException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(targetAppName), "targetAppName必须传递");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        try {
            localLogger.log(formatLog("startJob", targetAppName, jobName));
            final RpcResult<Boolean> result = wScheduleOperations.startJob(targetAppName, jobName);
            if (!result.isSuccess()) {
                logger.warn("启动应用{}下任务{}失败，请求dubbo返回结果:{}", targetAppName, jobName, result);
            }
            // The Boolean payload comes back as an Optional, so callers must tell an empty result
            // apart from false.
            return Optional.ofNullable(result.getData());
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public Optional<Boolean> resumeJob(String jobName) throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        return resumeJob(currentApplication, jobName);
    }

    @Override
    public Optional<Boolean> resumeJob(String targetAppName, String jobName) throws WScheduleException {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(targetAppName), "targetAppName必须传递");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        try {
            localLogger.log(formatLog("resumeJob", targetAppName, jobName));
            final RpcResult<Boolean> result = wScheduleOperations.resumeJob(targetAppName, jobName);
            if (!result.isSuccess()) {
                logger.warn("恢复应用{}下任务{}失败，请求dubbo返回结果:{}", targetAppName, jobName, result);
            }
            // Same shape as startJob: a failure is logged and an empty Optional is returned when
            // the payload is null.
            return Optional.ofNullable(result.getData());
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public Optional<Boolean> stopJob(String jobName) throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        return stopJob(currentApplication, jobName);
    }

    @Override
    public Optional<Boolean> stopJob(String targetAppName, String jobName) throws WScheduleException {
        // Only jobName is checked; targetAppName goes to the remote call as given.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        try {
            localLogger.log(formatLog("stopJob", targetAppName, jobName));
            final RpcResult<Boolean> result = wScheduleOperations.stopJob(targetAppName, jobName);
            if (!result.isSuccess()) {
                logger.warn("暂停应用{}下任务{}失败，请求dubbo返回结果:{}", targetAppName, jobName, result);
            }
            return Optional.ofNullable(result.getData());
        } catch (Exception e) {
            throw new WScheduleException(e);
        }

    }

    @Override
    public Optional<Boolean> triggerSchedule(String jobName, String param) throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        return triggerSchedule(currentApplication, jobName, param);
    }

    @Override
    public Optional<Boolean> triggerSchedule(String targetAppName, String jobName, String param) throws WScheduleException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        try {
            // The trigger parameter is not included in the log line.
            localLogger.log(formatLog("triggerSchedule", targetAppName, jobName));
            // A null param is sent as an empty string.
            final RpcResult<Boolean> result = wScheduleOperations.triggerSchedule(targetAppName, jobName, Strings.nullToEmpty(param));
            if (!result.isSuccess()) {
                logger.warn("执行应用{}下任务{}失败，请求dubbo返回结果:{}", targetAppName, jobName, result);
            }
            return Optional.ofNullable(result.getData());
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    @Override
    public Optional<Boolean> removeJob(String jobName) throws WScheduleException {
        final String currentApplication = EnvironmentSupport.appName();
        return removeJob(currentApplication, jobName);
    }

    @Override
    public Optional<Boolean> removeJob(String targetAppName, String jobName) throws WScheduleException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName), "jobName必须传递");
        try {
            localLogger.log(formatLog("removeJob", targetAppName, jobName));
            // Maps to the remote unregisterJob operation, removing the job on the server side for
            // the given application.
            final RpcResult<Boolean> result = wScheduleOperations.unregisterJob(targetAppName, jobName);
            if (!result.isSuccess()) {
                logger.warn("移除应用{}下任务{}失败，请求dubbo返回结果:{}", targetAppName, jobName, result);
            }
            return Optional.ofNullable(result.getData());
        } catch (Exception e) {
            throw new WScheduleException(e);
        }
    }

    /**
     * Builds the Dubbo reference with check enabled and three retries, so construction can throw
     * when the service cannot be reached.
     */
    public WScheduleTemplateSupport() {
        this.localLogger = LocalLogger.getInstance();
        final ReferenceConfig<WScheduleOperations> reference = new ReferenceConfig<>();
        reference.setInterface(WScheduleOperations.class);
        final RegistryConfig registry = new RegistryConfig();
        registry.setProtocol("unit");
        registry.setGroup("wschedule");
        reference.setRegistry(registry);
        reference.setCheck(true);
        reference.setVersion("1.0");
        reference.setRetries(3);
        registry.setAddress("fd");
        // get() creates the proxy here, once per instance; every remote method above depends on
        // this having succeeded.
        this.wScheduleOperations = reference.get();
    }

    /**
     * For example, formatLog("startJob", "app", "job") gives "<<wscheduleTemplate:
     * method:startJob,params:[[app, job]]>>", because Arrays.toString adds its own brackets inside
     * the literal ones.
     */
    private String formatLog(String method, String... params) {
        final StringJoiner stringJoiner = new StringJoiner(",", "<<wscheduleTemplate: ", ">>");
        stringJoiner.add("method:" + Strings.nullToEmpty(method));
        stringJoiner.add("params:[" + Arrays.toString(params) + "]");
        return stringJoiner.toString();
    }

    /**
     * Callers pass a non-null value already checked; the name is trimmed even when no resolution
     * is possible.
     */
    private String resolve(String value) {
        String target = value.trim();
        // Only a ConfigurableBeanFactory can resolve embedded values; any other factory leaves the
        // trimmed text unchanged.
        if (beanFactory != null && beanFactory instanceof ConfigurableBeanFactory) {
            target = ((ConfigurableBeanFactory) beanFactory).resolveEmbeddedValue(target);
        }
        return target;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }
}
