// Stand-in for the scheduling centre, a server that commands other machines; not rebuilt. It exports
// over the unit registry AcknowledgeService (group wschedule/ack), LoggerService (wschedule/logger)
// and WScheduleOperations (wschedule), all version 1.0, keeps jobs in memory, prints and keeps the
// ACKs and log lines it receives, and triggers jobs only when asked (no cron timer).
package com.evsafen.fd.server;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.evsafen.api.pojo.RpcResult;
import com.evsafen.common.util.NetUtils;
import com.evsafen.fd.schedule.ACKMessage;
import com.evsafen.fd.schedule.LoggerMessage;
import com.evsafen.fd.schedule.WScheduleConstant;
import com.evsafen.fd.schedule.service.AcknowledgeService;
import com.evsafen.fd.schedule.service.LoggerService;
import com.evsafen.fd.schedule.service.TriggerService;
import com.evsafen.fd.schedule.service.WScheduleOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SchedulingCentre {
    private final List<ACKMessage> acks = new CopyOnWriteArrayList<>();
    private final List<LoggerMessage> logs = new CopyOnWriteArrayList<>();
    private final Map<String, TriggerService> triggerServices = new ConcurrentHashMap<>();
    private final CentreOperations operations = new CentreOperations(this);
    private final List<ServiceConfig<?>> services = new ArrayList<>();

    /**
     * Exports the centre's services on a free local port.
     */
    public static SchedulingCentre start() {
        SchedulingCentre centre = new SchedulingCentre();
        ProtocolConfig protocol = new ProtocolConfig("dubbo", NetUtils.getAvailablePort());
        centre.export(AcknowledgeService.class, centre.new Acks(), WScheduleConstant.ACK_GROUP, protocol);
        centre.export(LoggerService.class, centre.new Logs(), WScheduleConstant.SCHEDULE_LOGGER_GROUP, protocol);
        centre.export(WScheduleOperations.class, centre.operations, WScheduleConstant.SCHEDULE_GROUP, protocol);
        return centre;
    }

    static RegistryConfig registry(String group) {
        RegistryConfig registry = new RegistryConfig();
        registry.setProtocol(WScheduleConstant.DUBBO_REGISTRY_PROTOCOL);
        registry.setAddress(WScheduleConstant.FD_UNIT_CLUSTER);
        registry.setGroup(group);
        return registry;
    }

    private <T> void export(Class<T> type, T ref, String group, ProtocolConfig protocol) {
        ServiceConfig<T> service = new ServiceConfig<>();
        service.setInterface(type);
        service.setRef(ref);
        service.setProtocol(protocol);
        service.setRegistry(registry(group));
        service.setVersion("1.0");
        service.export();
        services.add(service);
    }

    public WScheduleOperations operations() {
        return operations;
    }

    public List<ACKMessage> getAcks() {
        return acks;
    }

    public List<LoggerMessage> getLogs() {
        return logs;
    }

    /**
     * The trigger service of one job of an app: service group app.job, in its client registry group.
     */
    public TriggerService triggerService(String unit, String jobName) {
        return triggerServices.computeIfAbsent(unit + "." + jobName, group -> {
            ReferenceConfig<TriggerService> reference = new ReferenceConfig<>();
            reference.setInterface(TriggerService.class);
            reference.setGroup(group);
            reference.setRegistry(registry(String.format(WScheduleConstant.CLIENT_GROUP_FROMAT, unit, jobName)));
            reference.setCheck(false);
            reference.setRetries(0);
            reference.setTimeout(5000);
            return reference.get();
        });
    }

    public void stop() {
        services.forEach(ServiceConfig::unexport);
    }

    private class Acks implements AcknowledgeService {
        @Override
        public RpcResult<String> acknowledge(ACKMessage message) {
            System.out.println("[centre] ack: " + message);
            acks.add(message);
            return RpcResult.success("ok");
        }
    }

    private class Logs implements LoggerService {
        @Override
        public void log(List<LoggerMessage> messages) {
            for (LoggerMessage message : messages) {
                System.out.println("[centre] log " + message.getJobName() + "#" + message.getTaskId() + ": " + message.getMessage());
                logs.add(message);
            }
        }
    }
}
