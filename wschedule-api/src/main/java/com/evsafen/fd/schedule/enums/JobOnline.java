/*
 * Online/offline strategy stored as code 1 or 2; match compares constants by their codes.
 */
package com.evsafen.fd.schedule.enums;

import com.evsafen.common.jdbc.type.CodeEnum;

import java.util.Objects;

/**
 * 上下线策略
 */
public enum JobOnline implements CodeEnum<JobOnline> {
    ONLINE(1, "上线"),
    OFFLINE(2, "下线"),
    ;


    private final int online;
    private final String name;

    JobOnline(int online, String name) {
        this.online = online;
        this.name = name;
    }


    /**
     * Finds the constant that shares the argument's code and reports whether it is this one; since
     * codes are unique this acts as identity, and a null argument throws NullPointerException.
     */
    public boolean match(JobOnline online) {
        for (JobOnline o : JobOnline.values()) {
            if (online.getCode() == o.getCode()) {
                return Objects.equals(o, this);
            }
        }
        return false;
    }


    @Override
    public int getCode() {
        return this.online;
    }
}
