/*
 * Builds and caches one asynchronous rolling file logger per name, writing under a logs directory
 * next to the service manager's common store. The cache has no eviction, so each name is built
 * once, logs its path, and registers a lifecycle hook that closes it on stop. Failures reported by
 * the file logger go to SystemErrorExceptionHandler, which forwards them to this class's SLF4J
 * logger at error level.
 */
package com.evsafen.fd.schedule.logger.local;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.service.ServiceManager;
import com.evsafen.common.service.lifecycle.Lifecycle;
import com.evsafen.common.service.lifecycle.LifecycleRegistry;
import com.evsafen.fd.logging.WLogger;
import com.evsafen.fd.logging.WLoggerBuilder;
import com.evsafen.fd.logging.WLoggerEvent;
import com.evsafen.fd.logging.exception.ExceptionHandler;
import com.evsafen.fd.logging.support.AsyncLogger;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WLoggerFactory {
    private static final Logger logger = LoggerFactory.getLogger(WLoggerFactory.class);
    private static LoadingCache<String, WLogger> loggers = CacheBuilder.newBuilder()
        .build(new CacheLoader<String, WLogger>() {
            public WLogger load(final String key) throws Exception {
                /**
                 * 使用直接内存
                 */
                boolean useDirectMemory = true;

                /**
                 * 文件buffer
                 */
                int fileBufferSize = 512 * 1024;

                /**
                 * 日志文件保留个数
                 */
                int backupSize = 30;
                /**
                 * 最大文件大小
                 * 512MB 产生新文件
                 */
                int maxFileSize = 512 * 1024 * 1024;

                int queueSize = 2048;
                //queueSize 必须是2^n(2的n次方)
                while (Integer.bitCount(queueSize) != 1) {
                    queueSize++;
                }

                // With 4 processors this gives 8.
                int defaultSyncSize = Runtime.getRuntime().availableProcessors() * 2;

                /**
                 * 同步批量大小
                 * logger 写一定数量后,把fileBuffer内容刷盘
                 */
                AsyncLogger.DefaultAddAction addAction = new AsyncLogger.DefaultAddAction();
                addAction.setSyncSize(defaultSyncSize);

                final ServiceManager serviceManager = ServiceLoader.load(ServiceManager.class).getDefault();
                // 日志文件路径
                String fileName = key + ".log";
                /**
                 * 配置日志切割模式一小时切割一次
                 * 日志文件命名规则将根据配置修改输出pattern的时间格式来实现日志文件的自动生成，
                 * 每产生一个新文件，则index置为1，后续相同时间类型下滚动则递增 index
                 */
                String filePattern = key + ".%d{yyy-MM-dd-HH}.%index.log.gz";
                // 日志目录为commonStore同级的logs目录
                String basePath = new File(serviceManager.getCommonStore().getParentFile(), "logs").getAbsolutePath();
                // For key "wschedule" the active file is the parent of the common store plus
                // /logs/wschedule.log; rolled files use the pattern in the same directory.
                fileName = basePath + File.separator + fileName;
                filePattern = basePath + File.separator + filePattern;

                final WLogger wLogger = WLoggerBuilder.of(fileName, new SystemErrorExceptionHandler())
                    .setUseDirectMemory(useDirectMemory).setFileBufferSize(fileBufferSize).rolling(filePattern)
                    .setBackupSize(backupSize)
                    .setMaxFileSize(maxFileSize)
                    .async().setBufferSize(queueSize).setAddAction(addAction).build();
                // 生命周期停止时关闭wLogger
                LifecycleRegistry lifecycleRegistry = ServiceLoader.load(LifecycleRegistry.class).getDefault();
                // The active file path is the registration key, and distinct cache keys give
                // distinct paths.
                lifecycleRegistry.register(fileName, new Lifecycle() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void stop() {
                        wLogger.close();
                    }
                });
                logger.info("WSchedule Log: {}", fileName);
                return wLogger;
            }
        });

    public static WLogger getLogger(String name) {
        // getUnchecked loads on first request; a failure inside load surfaces as Guava's
        // UncheckedExecutionException rather than a checked exception.
        return loggers.getUnchecked(name);
    }

    /**
     * Every entry point funnels into handleEventException, which adds the event, when present, to
     * the message text.
     */
    public static class SystemErrorExceptionHandler implements ExceptionHandler {

        @Override
        public void handle(String msg) {
            handleException(msg, null);
        }

        @Override
        public void handleException(String msg, Throwable e) {
            handleEventException(msg, e, null);
        }

        @Override
        public void handleEvent(String msg, WLoggerEvent event) {
            if (event == null) {
                handle(msg);
            } else {
                handleEventException(msg, null, event);
            }
        }

        @Override
        public void handleEventException(String msg, Throwable e, WLoggerEvent event) {
            if (event == null) {
                // The Throwable is passed after the placeholder arguments, so SLF4J prints its
                // stack trace; when it is null only the message is logged.
                logger.error("{}", msg, e);
            } else {
                logger.error("{}. event: {}", msg, event, e);
            }
        }
    }
}
