/*
 * Routes each user-info query through one of two fallback chains, chosen by a Boolean flag that is
 * read from the config service and kept current by a listener. With the flag off, the remote query
 * runs first, then the local query if remote throws, then errorQuery. With the flag on, mock runs
 * the local query first and turns to remote when local returns null or throws. Subclasses supply
 * the three query steps, and the paths count and time their steps under metric names that begin
 * with clientName(), so setCommonClientConfig must be called before the first query.
 */
package com.evsafen.fd.usercenter.common.client;

import com.evsafen.common.metrics.Metrics;
import com.evsafen.common.metrics.metric.Timer;
import com.evsafen.fd.usercenter.common.client.config.CommonClientConfig;
import com.evsafen.fd.wconfig.client.Feature;
import com.evsafen.fd.wconfig.client.conf.support.TypedConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCommonUserClient<T, V> implements CommonUserClient<T, V> {
    private Logger LOGGER = LoggerFactory.getLogger(getClass());
    private CommonClientConfig commonClientConfig;
    /**
     * Volatile because the config listener writes it from its own thread while queries read it.
     * Boolean.valueOf turns any text other than a case-insensitive "true" into false.
     */
    private volatile boolean mockDecrypt = false;

    public AbstractCommonUserClient(String appName, String fileName) {
        TypedConfig<Boolean> typedConfig =
                TypedConfig.get(appName, fileName, Feature.DEFAULT, (app, file, data) -> Boolean.valueOf(data));
        // The flag is seeded before the listener is registered, so the first query already sees
        // the stored value.
        this.mockDecrypt = typedConfig.current();
        typedConfig.addListener((changedApp, changedFile, data) -> mockDecrypt = data);
    }

    @Override
    public V queryUserInfo(T request) {
        // Metric keys are plain concatenation with no separator added: with clientName() returning
        // "demo." this counts under "demo.queryUserInfo".
        Metrics.counter(commonClientConfig.clientName() + "queryUserInfo").reset(true).get().inc();
        if (mockDecrypt) {
            return mock(request);
        }
        try {
            Timer.Context time = Metrics.timer(commonClientConfig.clientName() + "remoteQueryUserInfo").get().time();
            Metrics.counter(commonClientConfig.clientName() + "remoteQueryUserInfo").reset(true).get().inc();
            V result = remoteQueryUserInfo(request);
            time.stop();
            return result;
        } catch (Exception e) {
            LOGGER.error(commonClientConfig.clientName() + "remoteQueryUserInfoException", e);
            Metrics.counter(commonClientConfig.clientName() + "remoteQueryUserInfoException").reset(true).get().inc();
            try {
                Timer.Context time = Metrics.timer(commonClientConfig.clientName() + "localQueryUserInfo").get().time();
                Metrics.counter(commonClientConfig.clientName() + "localQueryUserInfo").reset(true).get().inc();
                V result = localQueryUserInfo(request);
                time.stop();
                return result;
            } catch (Exception e1) {
                LOGGER.error(commonClientConfig.clientName() + "localQueryUserInfoException", e1);
                Metrics.counter(commonClientConfig.clientName() + "localQueryUserInfoException").reset(true).get().inc();
                return errorQuery(request);
            }
        }
    }

    /**
     * 先走本地查询，本地无结果或异常时走远程查询，远程也失败时返回错误结果
     */
    private V mock(T request) {
        try {
            Timer.Context time = Metrics.timer(commonClientConfig.clientName() + "localQueryUserInfo").get().time();
            Metrics.counter(commonClientConfig.clientName() + "localQueryUserInfo").reset(true).get().inc();
            V localInfo = localQueryUserInfo(request);
            // A null local result counts as a miss rather than an error: it goes to remote without
            // logging or counting an exception.
            if (localInfo != null) {
                time.stop();
                return localInfo;
            }
            try {
                return remoteQueryUserInfo(request);
            } catch (Exception remoteException) {
                return errorQuery(request);
            }
        } catch (Exception e1) {
            LOGGER.error(commonClientConfig.clientName() + "localQueryUserInfoException", e1);
            Metrics.counter(commonClientConfig.clientName() + "localQueryUserInfoException").reset(true).get().inc();
            try {
                return remoteQueryUserInfo(request);
            } catch (Exception remoteException) {
                return errorQuery(request);
            }
        }
    }

    public abstract V errorQuery(T request);

    public abstract V remoteQueryUserInfo(T request);

    public abstract V localQueryUserInfo(T request);

    public CommonClientConfig getCommonClientConfig() {
        return commonClientConfig;
    }

    public void setCommonClientConfig(CommonClientConfig commonClientConfig) {
        this.commonClientConfig = commonClientConfig;
    }
}
