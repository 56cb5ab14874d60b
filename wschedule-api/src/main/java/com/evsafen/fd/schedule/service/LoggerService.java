/*
 * Receives a batch of LoggerMessage entries in one call.
 */
package com.evsafen.fd.schedule.service;

import com.evsafen.fd.schedule.LoggerMessage;

import java.util.List;

public interface LoggerService {
    void log(List<LoggerMessage> messages);
}
