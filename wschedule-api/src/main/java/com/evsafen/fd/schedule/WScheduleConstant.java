/*
 * Shared scheduler constants: property file and key names, group paths, metric names, a job-name
 * pattern, one shared JSON mapper and the default port.
 */
package com.evsafen.fd.schedule;

import com.evsafen.common.json.JsonMapper;

import java.util.regex.Pattern;

/**
 * WScheduleConstant.
 * 常量数据
 *
 */
public class WScheduleConstant {
    public static final String SCHEDULE_PROPERTIES = "wschedule.properties";
    public static final String DUBBO_REGISTRY_PROTOCOL = "unit";
    public static final String JOB_NAME_KEY = "rs.jobName";
    public static final String JOB_VRSION_KEY = "rs.jobVersion";
    /**
     * Has two %s placeholders, so String.format needs two arguments to build a client executor
     * group path.
     */
    public static final String CLIENT_GROUP_FROMAT = "wschedule/client/%s/%s/executor";
    public static final String ACK_GROUP = "wschedule/ack";
    public static final String WSCHEDULE_JOB_EXECUTE = "wschedule.job.execute.time";
    public static final String WSCHEDULE_JOB_ERROR_COUNT = "wschedule.job.error.count";
    public static final String JOB_NAME = "jobName";
    public static final String REASON = "reason";
    public static final String FD_UNIT_CLUSTER = "fd";
    public static final String SCHEDULE_LOGGER_GROUP = "wschedule/logger";
    public static final String SCHEDULE_GROUP = "wschedule";
    /**
     * Package-private; matches only non-empty names made of ASCII letters, digits and dots, so
     * "order.sync2" matches but "order-sync" does not.
     */
    static final Pattern JOB_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9.]+$");
    public static final JsonMapper JSON_MAPPER = new JsonMapper();
    public static final int WSCHEDULE_DEFAULT_PORT = 20070;
    /**
     * Holds the same port as WSCHEDULE_DEFAULT_PORT as a string, so change both together.
     */
    public static final String WSCHEDULE_DEFAULT_PORT_IN_STRING = "20070";
    public static final String WSCHEDULE_CONF_FILE_NAME = "wschedule.properties";
    public static final String WSCHEDULE_PORT = "port";

}
