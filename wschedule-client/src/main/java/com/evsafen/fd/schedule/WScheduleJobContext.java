/*
 * Keeps the running job's context in a thread-local, so code running a job can reach its name,
 * logger, parameters, sharding item and count, and task id without passing them around. The
 * context is set before a job runs and cleared by passing null.
 */
package com.evsafen.fd.schedule;

import com.evsafen.common.io.MapReader;

import org.slf4j.Logger;
import org.springframework.core.NamedThreadLocal;

public abstract class WScheduleJobContext {

    private static final ThreadLocal<WScheduleJobContext> currentContext =
            new NamedThreadLocal<WScheduleJobContext>("Current context");

    public static WScheduleJobContext currentContext() throws IllegalStateException {
        WScheduleJobContext context = currentContext.get();
        if (context == null) {
            throw new IllegalStateException("Cannot find current context");
        }
        return context;
    }

    /**
     * Returns the previous context so the caller can restore it afterwards; null removes the entry
     * instead of storing null.
     */
    public static Object setCurrentContext(WScheduleJobContext context) {
        WScheduleJobContext old = currentContext.get();
        if (context != null) {
            currentContext.set(context);
        } else {
            currentContext.remove();
        }
        return old;
    }

    public abstract String getJobName();

    public abstract Logger getLogger();

    public abstract Thread getCurrentThread();

    public abstract MapReader<String> getParameters();

    public abstract Integer getShardingItem();

    public abstract Long getTaskId();

    public abstract Integer getShardingCount();

}
