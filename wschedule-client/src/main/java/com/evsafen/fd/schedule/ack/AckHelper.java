/*
 * Builds an acknowledgement for a finished trigger and hands it to the default Acknowledge
 * extension, which is loaded through ServiceLoader.
 */
package com.evsafen.fd.schedule.ack;

import com.evsafen.api.pojo.Status;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.fd.schedule.ACKMessage;
import com.evsafen.fd.schedule.TriggerMessage;

import java.util.concurrent.TimeUnit;

import org.springframework.util.StringUtils;

public class AckHelper {

    public static void ack(TriggerMessage message, Long taskId,
                           Long clientReceiveCommandTime, Long clientStartExecTime,
                           String errorMessage, Boolean forcedInterrupt) {
        // The start time is a System.nanoTime reading and elapsed is in milliseconds; for example,
        // a start 2,500,000,000 ns earlier gives 2500, and a null start gives 0.
        long elapsed = clientStartExecTime == null ? 0L
                : TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - clientStartExecTime);

        Status status;
        if (!StringUtils.hasText(errorMessage)) {
            status = Status.success();
        } else {
            // forcedInterrupt is read only when errorMessage has text, and unboxing then requires
            // it to be non-null; an interrupted failure carries the interrupted code.
            status =
                    forcedInterrupt ? Status.error(AckStatus.interrupted.getCode(), errorMessage)
                            : Status.error(errorMessage);
        }

        Acknowledge acknowledge = ServiceLoader.load(Acknowledge.class).getDefault();
        acknowledge.ack(new ACKMessage(message.getJobName(), taskId, !StringUtils.hasText(errorMessage),
                status, errorMessage, elapsed,
                clientReceiveCommandTime, message.getShardingMode()));
    }

}
