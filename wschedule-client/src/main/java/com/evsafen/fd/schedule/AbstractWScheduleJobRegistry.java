/*
 * Checks job names and passes register, unregister and lookup calls to the subclass hooks. Each
 * name goes through JobNameReWriteSupport.rewrite first, so the hooks receive only rewritten
 * names. The callback overloads wrap the plain calls: onComplete runs after the plain call
 * returns, and any Throwable, including a failed name check, goes to onError instead of reaching
 * the caller.
 */
package com.evsafen.fd.schedule;

import com.evsafen.fd.schedule.support.JobNameReWriteSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public abstract class AbstractWScheduleJobRegistry<Invocation extends WScheduleJobInvocation> implements WScheduleJobRegistry<Invocation> {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void register(String jobName, Invocation invocation) {
        logger.info("任务 {} 准备注册", jobName);
        Assert.hasText(jobName, "任务名称必须不能为空");
        // The pattern is matched against the name as given, before rewriting; a name that fails
        // throws IllegalArgumentException and doRegister is not called.
        Assert.isTrue(WScheduleConstant.JOB_NAME_PATTERN.matcher(jobName).matches(),
                "任务名称只支持数字、小写字母、大写字母、点号");
        doRegister(JobNameReWriteSupport.rewrite(jobName), invocation);
    }

    @Override
    public void register(String jobName, Invocation invocation, WScheduleJobRegistryCallBack callBack) {
        // With no callback, failures reach the caller as exceptions.
        if (callBack == null) {
            register(jobName, invocation);
        } else {
            try {
                register(jobName, invocation);
                callBack.onComplete();
            } catch (Throwable e) {
                callBack.onError(e);
            }
        }
    }

    @Override
    public void unRegister(String jobName) {
        logger.info("任务 {} 准备移除", jobName);
        Assert.hasText(jobName, "任务名称必须不能为空");
        // Unlike register, only the text check runs here; the pattern is not checked before the
        // name is rewritten.
        doUnRegister(JobNameReWriteSupport.rewrite(jobName));
    }

    @Override
    public void unRegister(String jobName, WScheduleJobRegistryCallBack callBack) {
        if (callBack == null) {
            unRegister(jobName);
        } else {
            try {
                unRegister(jobName);
                callBack.onComplete();
            } catch (Throwable e) {
                callBack.onError(e);
            }
        }
    }

    protected abstract void doUnRegister(String jobName);

    protected abstract void doRegister(String jobName, Invocation invocation);

    /**
     * No text or pattern check happens here; the raw name is rewritten and passed straight to
     * doContains.
     */
    public boolean contains(String jobName) {
        return doContains(JobNameReWriteSupport.rewrite(jobName));
    }

    public abstract void invoke(WScheduleJobContext context);

    protected abstract boolean doContains(String jobName);

}
