/*
 * Property names, metric-key templates and access-log level codes shared by the Dubbo client and
 * provider code.
 */
package com.evsafen.fd.wclient.rpc.dubbo;

public class DubboConstants {
    public static final String APPLICATION_NAME = "consumer.appName";
    public static final String TOKEN_NAME = "consumer.token";
    public static final String JAR_VERSION_NAME = "consumer.version";
    public static final String RPC_ID_NAME = "consumer.rpcId";

    /**
     * Metric-key templates are filled through String.format; the single %s takes one name, so
     * "dubbo.%s.Time" with "x" gives "dubbo.x.Time".
     */
    public static final String METRICKEY_DUBBO_TIME = "dubbo.%s.Time";
    public static final String METRICKEY_DUBBO_COUNT = "dubbo.%s.Count";
    public static final String METRICKEY_DUBBO_CONCURRENT = "dubbo.%s.Concurrent";
    public static final String METRICKEY_DUBBO_BIZ_THROWABLE = "dubbo.%s.biz.Throwable";
    public static final String METRICKEY_DUBBO_STATUS_EXCEPTION = "dubbo.%s.biz.StatusCodeException";
    public static final String METRICKEY_DUBBO_TIMEOUT_THROWABLE = "dubbo.%s.timeout.Throwable";
    /**
     * Unlike the templates above, this key has no %s and is used as is.
     */
    public static final String METRICKEY_DUBBO_NO_ACCESS_COUNT = "dubbo.provider.noAccess.Count";

    public static final String METRICKEY_DUBBO_RPC_THROWABLE = "dubbo.%s.rpc.Throwable";

    public static final String ACCESS_LOG_LEVEL_ARG_NAME = "wloglevel";
    public static final String UNKNOWN_APPLICATION = "unknown_application";
    /**
     * One shared zero-length array, so a caller needing empty bytes need not allocate a new one.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * 只记录调用简单信息，耗时信息，不记录入参和返回值
     */
    public static final int ACCESS_LOG_SIMPLE_LOG_LEVEL = 5;

    /**
     * 记录调用的入参、错误信息、耗时信息
     */
    public static final int ACCESS_LOG_ARGS_LOG_LEVEL = 8;

    /**
     * 记录调用的入参、错误信息、返回值（发生异常时）、耗时信息
     */
    public static final int ACCESS_LOG_RETURN_FAILED_VALUE_LEVEL = 9;

    /**
     * 记录调用的入参、错误信息、返回值、耗时信息
     */
    public static final int ACCESS_LOG_RETURN_VALUE_LEVEL = 10;

    /**
     * 只记录调用简单信息，耗时信息，不记录入参和返回值，异步
     */
    public static final int ACCESS_LOG_ASYNC_SIMPLE_LOG_LEVEL = 15;

    /**
     * 记录调用的入参、错误信息、耗时信息，异步
     */
    public static final int ACCESS_LOG_ASYNC_ARGS_LOG_LEVEL = 18;

    /**
     * 记录调用的入参、错误信息、返回值（发生异常时）、耗时信息，异步
     */
    public static final int ACCESS_LOG_ASYNC_RETURN_FAILED_VALUE_LEVEL = 19;

    /**
     * 记录调用的入参、错误信息、返回值、耗时信息，异步
     */
    public static final int ACCESS_LOG_ASYNC_RETURN_VALUE_LEVEL = 20;

    /**
     * The default is 8, the same value as ACCESS_LOG_ARGS_LOG_LEVEL. Each async level above is its
     * sync counterpart plus 10 (5→15, 8→18, 9→19, 10→20).
     */
    public static final int ACCESS_LOG_DEFAULT_LOG_LEVEL = 8;

    public static final String W_TRACEID = "wtraceid";

}
