/*
 * Sends job acknowledgements to a remote AcknowledgeService through a Dubbo reference. Each
 * message is also kept in a local cache keyed by task id for an hour after it is written, so get
 * can return it later. The message is cached before it is sent, and a failed send is logged rather
 * than thrown, so the message can still be fetched after a failed remote call.
 */
package com.evsafen.fd.schedule.ack.support;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evsafen.fd.schedule.ACKMessage;
import com.evsafen.fd.schedule.ack.Acknowledge;
import com.evsafen.fd.schedule.service.AcknowledgeService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultAcknowledge implements Acknowledge{

    private final static Logger LOGGER = LoggerFactory.getLogger(DefaultAcknowledge.class);

    private final Cache<Long, ACKMessage> ackCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build();

    private AcknowledgeService acknowledgeService;

    public DefaultAcknowledge() {
        ReferenceConfig<AcknowledgeService> reference = new ReferenceConfig<>();
        reference.setInterface(AcknowledgeService.class);
        RegistryConfig registry = new RegistryConfig();
        registry.setProtocol("unit");
        registry.setGroup("wschedule/ack");
        reference.setRegistry(registry);
        reference.setCheck(false); //启动时不检查提供者的可用性
        reference.setVersion("1.0");
        reference.setRetries(3); //重试3次
        registry.setAddress("fd");
        acknowledgeService = reference.get();
    }

    @Override
    public void ack(ACKMessage message) {
        LOGGER.warn("任务执行结束开始回调. 回调参数: {}", message);
        ackCache.put(message.getTaskId(), message);
        try {
            acknowledgeService.acknowledge(message);
        }catch (Exception e){
            LOGGER.error("任务执行结束回调失败. 回调参数: {}", message, e);
        }
    }

    @Override
    public ACKMessage get(Long taskId) {
        // Returns null when the entry has expired or when this instance never acknowledged that
        // task id.
        return ackCache.getIfPresent(taskId);
    }

}
