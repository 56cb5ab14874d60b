/*
 * Contract for sinks that receive LoggerMessage records in batches; the SPI annotation names
 * "default" as the extension the loader picks.
 */
package com.evsafen.fd.schedule.logger;

import com.evsafen.common.extension.SPI;
import com.evsafen.fd.schedule.LoggerMessage;

import java.util.List;

@SPI("default")
public interface BaseLogger {

    /**
     * 由子类实现具体的日志记录方法。
     * @param records
     */
    void log(List<LoggerMessage> records);
}
