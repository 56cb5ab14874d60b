/*
 * Job run mode stored by code, with Sharding as 1 and Simple as 0.
 */
package com.evsafen.fd.schedule.enums;

import com.evsafen.common.jdbc.type.CodeEnum;

public enum JobRunMode implements CodeEnum<JobRunMode> {
    //禁止轮询
    Sharding(1),
    //允许轮询
    Simple(0);

    private final int code;

    JobRunMode(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
