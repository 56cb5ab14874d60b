/*
 * Publishes one Dubbo TriggerService endpoint per job name, each with its own registry group and
 * service group built from the application name and the job name. A Guava loading cache keyed by
 * job name holds the published configs: export loads an entry, which publishes it, and unExport
 * invalidates it, which makes the removal listener unpublish it. postConstruct must run before the
 * first export, because publishing uses the protocol config that postConstruct sets.
 */
package com.evsafen.fd.schedule.export.support;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.evsafen.common.CommonConstants;
import com.evsafen.common.service.ServiceManager;
import com.evsafen.common.util.JarUtils;
import com.evsafen.fd.schedule.WScheduleJobInvocation;
import com.evsafen.fd.schedule.export.TriggerServiceExporter;
import com.evsafen.fd.schedule.service.TriggerService;

import javax.annotation.Resource;

class DefaultTriggerServiceExporter implements TriggerServiceExporter {

    private ProtocolConfig protocolConfig;

    @Resource
    private ServiceManager serviceManager;

    @Resource
    private TriggerService triggerService;

    private LoadingCache<String, ServiceConfig<TriggerService>> triggerServiceCache =
            CacheBuilder.newBuilder().removalListener(notification -> {
                ServiceConfig<TriggerService> triggerService =
                        (ServiceConfig<TriggerService>) notification.getValue();
                if (triggerService != null) {
                    triggerService.unexport();
                }
            }).build(new CacheLoader<String, ServiceConfig<TriggerService>>() {
                @Override
                public ServiceConfig<TriggerService> load(String jobName) {
                    return export(jobName);
                }
            });

    @Override
    public void postConstruct(Integer exportPort) {
        // The requested port may be replaced by the stored port or by a free one; the port
        // actually chosen is the one the protocol binds.
        exportPort = new WSchedulePortSupport().selectPortAndPersistent(exportPort);
        protocolConfig = new ProtocolConfig("dubbo", exportPort);
    }

    @Override
    public void export(String jobName, WScheduleJobInvocation invocation) {
        // getUnchecked loads only on a miss, so exporting a job name that is already cached
        // publishes nothing new. A publishing failure surfaces as Guava's
        // UncheckedExecutionException and nothing is cached, so a later call tries again.
        triggerServiceCache.getUnchecked(jobName);
    }

    private ServiceConfig<TriggerService> export(String jobName) {
        ServiceConfig<TriggerService> triggerServiceExporter = new ServiceConfig<>();
        // 服务接口
        triggerServiceExporter.setInterface(TriggerService.class);
        // 服务实现类
        triggerServiceExporter.setRef(triggerService);
        triggerServiceExporter.setProtocol(protocolConfig);
        triggerServiceExporter.setRegistry(extractRegistryConfig(jobName));
        // 服务组 由应用名和任务名拼接
        triggerServiceExporter
                .setGroup(CommonConstants.JOINER_POINT.join(serviceManager.getContainer().getAppName(), jobName));

        // The version is read through JarUtils for this class's jar; it travels with the job name
        // as the rs.jobName and rs.jobVersion service parameters.
        String version = JarUtils.getVersion(DefaultTriggerServiceExporter.class, "");
        triggerServiceExporter.setParameters(ImmutableMap.<String, String> of("rs.jobName", jobName, "rs.jobVersion",
                version));
        // Publishing runs inside the cache loader, so a job name is published once until its entry
        // is invalidated.
        triggerServiceExporter.export();
        return triggerServiceExporter;
    }

    @Override
    public void unExport(String jobName) {
        triggerServiceCache.invalidate(jobName);
    }

    private RegistryConfig extractRegistryConfig(String jobName) {
        RegistryConfig registry = new RegistryConfig();
        registry.setProtocol("unit");
        // For application app1 and job job1, the registry group is
        // wschedule/client/app1/job1/executor.
        registry.setGroup(String.format("wschedule/client/%s/%s/executor",
                serviceManager.getContainer().getAppName(), jobName));
        return registry;
    }

}
