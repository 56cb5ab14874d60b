/*
 * Ships log records to a remote LoggerService through a Dubbo proxy created once in the
 * constructor. log splits the records into chunks of at most 1000 and makes one RPC per chunk. A
 * failing chunk is logged locally and the remaining chunks are still sent.
 */
package com.evsafen.fd.schedule.logger.remote;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.google.common.collect.Lists;
import com.evsafen.fd.schedule.LoggerMessage;
import com.evsafen.fd.schedule.logger.BaseLogger;
import com.evsafen.fd.schedule.service.LoggerService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
class RpcLogger implements BaseLogger {
    private static final String CLOSE_TRACE_FILTER = "-trace,-wdubbotracefilter,-wtrace";
    private final int MAX_BATCH_SIZE = 1000;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private LoggerService loggerService;

    public RpcLogger() {
        ReferenceConfig<LoggerService> reference = new ReferenceConfig<>();
        reference.setInterface(LoggerService.class);
        reference.setFilter(CLOSE_TRACE_FILTER);

        RegistryConfig registry = new RegistryConfig();
        registry.setProtocol("unit");
        registry.setGroup("wschedule/logger");

        reference.setRegistry(registry);
        // With check disabled, get() returns a proxy even if no provider is reachable yet, so
        // connection failures surface later inside log.
        reference.setCheck(false);
        reference.setVersion("1.0");
        reference.setRetries(3);
        registry.setAddress("fd");
        loggerService = reference.get();
    }

    @Override
    public void log(List<LoggerMessage> records) {
        // For example, 2500 records become calls of 1000, 1000 and 500, and an empty list makes no
        // call.
        List<List<LoggerMessage>> partition = Lists.partition(records, MAX_BATCH_SIZE);
        for (List<LoggerMessage> loggerMessages : partition) {

            try {
                loggerService.log(loggerMessages);
            } catch (Exception e) {
                logger.error("wschedule上报log出错 log:[{}]", loggerMessages, e);
            }
        }
    }
}
