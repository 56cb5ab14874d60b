/*
 * Wraps one text line as a WLoggerEvent whose payload is its UTF-8 bytes.
 */
package com.evsafen.fd.schedule.logger.local;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.evsafen.fd.logging.WLoggerEvent;

class ScheduleLogEvent implements WLoggerEvent {
    private String logMessage;

    public ScheduleLogEvent(String logMessage) {
        this.logMessage = logMessage;
    }

    @Override
    public long getTimeMillis() {
        // Reports the time of the call, not of construction, so repeated calls can differ.
        return System.currentTimeMillis();
    }

    @Override
    public byte[] toByteArray() {
        return Strings.nullToEmpty(logMessage).getBytes(Charsets.UTF_8);
    }
}
