/*
 * Job lifecycle states with codes spaced by tens (1, 10, 20, 30) and Chinese display names.
 */
package com.evsafen.fd.schedule.enums;

import com.evsafen.common.jdbc.type.CodeEnum;

import java.util.Objects;

/**
 * Job状态
 */
public enum JobStatus implements CodeEnum<JobStatus> {
    //未启动
    UNSTARTED(1, "未启动"),
    //已启动
    SCHEDULED(10, "调度中"),
    //暂停
    PAUSED(20, "暂停"),
    //已移除
    REMOVED(30, "移除")
    ;
    private final int code;
    private final String name;

    JobStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public int getCode() {
        return code;
    }

    /**
     * Looks up the constant with the argument's code and returns whether it is this one, so
     * SCHEDULED.match(SCHEDULED) is true and SCHEDULED.match(PAUSED) is false; a null argument
     * throws NullPointerException.
     */
    public boolean match(JobStatus status) {
        for (JobStatus state : JobStatus.values()) {
            if (status.getCode() == state.getCode()) {
                return Objects.equals(state, this);
            }
        }
        return false;
    }
}
