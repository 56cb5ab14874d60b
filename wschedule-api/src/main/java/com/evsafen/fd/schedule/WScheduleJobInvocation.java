/*
 * Entry point that a scheduled job implements to run its work.
 */
package com.evsafen.fd.schedule;

public interface WScheduleJobInvocation {

    /**
     * 调用定时任务入口.
     *
     */
    void invoke();
}
