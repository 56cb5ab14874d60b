/*
 * Extension point for sending job acknowledgements and fetching a sent one again by task id.
 */
package com.evsafen.fd.schedule.ack;

import com.evsafen.common.extension.SPI;
import com.evsafen.fd.schedule.ACKMessage;

@SPI(value = "default")
public interface Acknowledge {

    void ack(ACKMessage ackMessage);

    ACKMessage get(Long taskId);

}
