/*
 * Process-wide singleton that appends formatted lines to the file logger named "wschedule"
 * obtained from WLoggerFactory.
 */
package com.evsafen.fd.schedule.logger.local;

import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.evsafen.fd.logging.WLogger;

public class LocalLogger {
    private static final Supplier<LocalLogger> localLoggerSupplier = Suppliers.memoize(LocalLogger::new);
    /**
     * Initialized when the class loads, so the first use of LocalLogger creates and registers that
     * file logger.
     */
    private static final WLogger wscheduleLogger = WLoggerFactory.getLogger("wschedule");

    private LocalLogger() {}

    public static LocalLogger getInstance() {
        return localLoggerSupplier.get();
    }

    /**
     * 保存本地日志: 写日志本地文件
     */
    public void keepACopy(String logMessage) {
        // A newline ends each line; a null message becomes an empty line.
        ScheduleLogEvent event = new ScheduleLogEvent(Strings.nullToEmpty(logMessage) + "\n");
        wscheduleLogger.write(event);
    }

    public void log(String log) {
        keepACopy(log);
    }
}
