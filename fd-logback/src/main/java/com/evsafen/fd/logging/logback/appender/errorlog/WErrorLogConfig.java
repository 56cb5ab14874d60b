/*
 * Holds the shared error-log settings read from two named config sources of one application: one
 * holds the Flume settings and the minimum level, and the other holds report switches. A single
 * lazily created instance is shared by all appenders. Most getters return the config value or a
 * built-in default, parsed on each call. The minimum level is cached and the cache is cleared
 * whenever the settings source reloads, so the next level check re-reads it.
 */
package com.evsafen.fd.logging.logback.appender.errorlog;

import ch.qos.logback.classic.Level;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evsafen.fd.wconfig.client.Feature;
import com.evsafen.fd.wconfig.client.conf.Configuration;
import com.evsafen.fd.wconfig.client.conf.support.MapConfig;

import java.util.Map;
import java.util.concurrent.Callable;

class WErrorLogConfig {
    private static final String APP_NAME = "w_fd_errorlog_server";

    /**
     * Logback's integer value for ERROR, so by default only ERROR events are reported.
     */
    private static final String DEFAULT_LEVEL = String.valueOf(Level.ERROR.toInt());

    private static final String ERROR_LOG_FLUME_REPORT_LOGGER_MIN_LEVEL =
        "errorLog.flume.report.logger.min.level";

    private Map<String, String> wflumePublicConfig;
    private Map<String, String> wflumeSwitch;

    private static volatile WErrorLogConfig INSTANCE;

    private WErrorLogConfig() {
        MapConfig wflumePublicMapConfig = MapConfig.get(APP_NAME
            , "error_log_flume_config.properties", Feature.DEFAULT);
        wflumePublicMapConfig.addListener(new Configuration.ConfigListener<Map<String, String>>() {
            @Override
            public void onLoad(String application, String name, Map<String, String> value) {
                // Clearing the whole cache makes the next isLevelEnabled call re-parse the minimum
                // level from the reloaded map.
                allRealConfig.invalidateAll();
            }
        });
        this.wflumePublicConfig = wflumePublicMapConfig.asMap();
        this.wflumeSwitch = MapConfig.get(APP_NAME, "error_log_switch.properties", Feature.DEFAULT).asMap();
    }

    public static synchronized WErrorLogConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WErrorLogConfig();
        }

        return INSTANCE;
    }

    public String getFlumeAgentsConfig() {
        return wflumePublicConfig.get("errorLog.flume.agents");
    }

    public String getFlumeProperties() {
        return wflumePublicConfig.getOrDefault("errorLog.flume.properties", "connect-timeout=3000;request-timeout=5000;" +
                "batch-size=100;maxConnections=4;maxIoWorkers=2");
    }

    public int getFlumeReqBatchSize() {
        // A non-numeric configured value makes Integer.parseInt throw NumberFormatException to the
        // caller; the same holds for the other numeric getters.
        return Integer.parseInt(wflumePublicConfig.getOrDefault("errorLog.flume.req.batch.size", "50"));
    }

    public long getReportingWindow() {
        return Long.parseLong(wflumePublicConfig.getOrDefault("errorLog.flume.report.window", "5000"));
    }

    public int getReporterMaxThreadPoolSize() {
        return Integer.parseInt(wflumePublicConfig.getOrDefault("errorLog.flume.report.max.thread.pool.size", "2"));
    }

    public int getReporterMaxQueueSize() {
        return Integer.parseInt(wflumePublicConfig.getOrDefault("errorLog.flume.report.max.queue.size", "100"));
    }

    public Integer getManagerQueueSize() {
        return Integer.parseInt(wflumePublicConfig.getOrDefault("errorLog.flume.manager.queue.size", "1000"));
    }

    /**
     * The global "switch" key and a per-app key combine: global "true" reports unless the app key
     * is present and not "true"; global present but not "true" reports only if the app key is
     * "true"; a missing global key never reports. Example: switch=false and myapp=true reports for
     * myapp only.
     */
    public boolean isReportEnable(String appName) {
        String switchValue = wflumeSwitch.get("switch");
        String appSwitchValue = wflumeSwitch.get(appName);


        if (isTrue(switchValue) && isNotFalse(appSwitchValue)) {
            return true;
        } else if (isFalse(switchValue) && isTrue(appSwitchValue)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isFalse(String value) {
        return value != null && !Boolean.parseBoolean(value);
    }

    private boolean isTrue(String switchValue) {
        return switchValue != null && Boolean.parseBoolean(switchValue);
    }

    /**
     * Unlike isTrue, a missing value counts as allowed here, so apps not listed follow the global
     * switch.
     */
    private boolean isNotFalse(String value) {
        return value == null || Boolean.parseBoolean(value);
    }

    public boolean isLevelEnabled(Level level) {
        Integer levelInt;
        try {
            // The cache loader runs only on a miss, parsing the configured level or the ERROR
            // default; if parsing fails the exception is caught below and ERROR is used.
            levelInt = (Integer) allRealConfig.get(ERROR_LOG_FLUME_REPORT_LOGGER_MIN_LEVEL, new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    String levelString = wflumePublicConfig
                            .getOrDefault(ERROR_LOG_FLUME_REPORT_LOGGER_MIN_LEVEL, DEFAULT_LEVEL);

                    return Integer.parseInt(levelString);
                }
            });
        } catch (Exception e) {
            levelInt = Integer.parseInt(DEFAULT_LEVEL);
        }
        // Example: a configured level of "30000" (logback WARN) lets WARN and ERROR events through
        // and drops INFO.
        return level.toInt() >= levelInt;
    }

    private static final Cache<String, Object> allRealConfig = CacheBuilder.newBuilder().maximumSize(100).build();


}
