/*
 * Negative status codes for failed acknowledgements, exposed through CodeEnum; AckHelper uses
 * interrupted for runs that were forcibly interrupted.
 */
package com.evsafen.fd.schedule.ack;

import com.evsafen.common.jdbc.type.CodeEnum;

public enum AckStatus implements CodeEnum<AckStatus> {
    interrupted(-10),
    no_worker(-20),
    schedule_failed(-30),
    ;

    private int code;

    AckStatus(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
