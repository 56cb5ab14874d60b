package com.evsafen.fd.schedule.logger;

import java.sql.Timestamp;

import org.slf4j.MDC;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * An slf4j Logger whose every level turns the call into a LogMessage (time, level, thread, trace id
 * from MDC wtraceid, logger names, the message formatted slf4j-style, the throwable) and hands it to
 * write. Every level is enabled.
 */
public abstract class AbstractLogger extends MarkerIgnoringBase {
    private static final long serialVersionUID = 1L;

    /**
     * Receives one fully populated LogMessage per logging call, on the caller's thread. Every
     * level routes here, so any filtering or output is decided by the subclass.
     */
    protected abstract void write(LogMessage logMessage);

    /**
     * Formatting path. MessageFormatter fills each {} in order and treats a trailing Throwable
     * left without a placeholder as the throwable: ("a {} b", 1, ex) gives message "a 1 b" with
     * throwable ex.
     */
    private void log(String level, String format, Object... arguments) {
        FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
        log(level, tuple.getMessage(), tuple.getThrowable());
    }

    private void log(String level, String message, Throwable throwable) {
        LogMessage logMessage = new LogMessage();
        logMessage.setTimestamp(new Timestamp(System.currentTimeMillis()));
        logMessage.setLogLevel(level);
        logMessage.setThreadName(Thread.currentThread().getName());
        // Null when the current thread's MDC holds no wtraceid entry.
        logMessage.setTrace(MDC.get("wtraceid"));
        logMessage.setLoggerName(name);
        // Keeps the part after the last dot, so "com.x.JobRunner" gives "JobRunner". A name
        // without a dot has lastIndexOf -1, so the whole name is kept.
        logMessage.setShortLoggerName(name == null ? null : name.substring(name.lastIndexOf('.') + 1));
        logMessage.setLogMessage(message);
        logMessage.setThrowable(throwable);
        write(logMessage);
    }

    @Override
    public boolean isTraceEnabled() {
        // Always true, so guarded calls are never skipped and any level filtering falls to write.
        return true;
    }

    @Override
    public void trace(String msg) {
        // The cast picks the non-formatting overload, so msg is stored as given and a literal {}
        // in it is not substituted. A bare null would be ambiguous against the varargs overload.
        log("TRACE", msg, (Throwable) null);
    }

    @Override
    public void trace(String format, Object arg) {
        log("TRACE", format, new Object[] {arg});
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        log("TRACE", format, new Object[] {arg1, arg2});
    }

    @Override
    public void trace(String format, Object... arguments) {
        log("TRACE", format, arguments);
    }

    @Override
    public void trace(String msg, Throwable t) {
        // Also the non-formatting path: t is attached as the throwable and msg is not scanned for
        // placeholders.
        log("TRACE", msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public void debug(String msg) {
        log("DEBUG", msg, (Throwable) null);
    }

    @Override
    public void debug(String format, Object arg) {
        log("DEBUG", format, new Object[] {arg});
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        log("DEBUG", format, new Object[] {arg1, arg2});
    }

    @Override
    public void debug(String format, Object... arguments) {
        log("DEBUG", format, arguments);
    }

    @Override
    public void debug(String msg, Throwable t) {
        log("DEBUG", msg, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public void info(String msg) {
        log("INFO", msg, (Throwable) null);
    }

    @Override
    public void info(String format, Object arg) {
        log("INFO", format, new Object[] {arg});
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        log("INFO", format, new Object[] {arg1, arg2});
    }

    @Override
    public void info(String format, Object... arguments) {
        log("INFO", format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        log("INFO", msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public void warn(String msg) {
        log("WARN", msg, (Throwable) null);
    }

    @Override
    public void warn(String format, Object arg) {
        log("WARN", format, new Object[] {arg});
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        log("WARN", format, new Object[] {arg1, arg2});
    }

    @Override
    public void warn(String format, Object... arguments) {
        log("WARN", format, arguments);
    }

    @Override
    public void warn(String msg, Throwable t) {
        log("WARN", msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public void error(String msg) {
        log("ERROR", msg, (Throwable) null);
    }

    @Override
    public void error(String format, Object arg) {
        log("ERROR", format, new Object[] {arg});
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        log("ERROR", format, new Object[] {arg1, arg2});
    }

    @Override
    public void error(String format, Object... arguments) {
        log("ERROR", format, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        log("ERROR", msg, t);
    }
}
