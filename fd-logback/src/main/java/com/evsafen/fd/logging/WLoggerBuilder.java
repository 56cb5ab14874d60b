package com.evsafen.fd.logging;

import com.evsafen.fd.logging.exception.ExceptionHandler;
import com.evsafen.fd.logging.support.AsyncLogger;
import com.evsafen.fd.logging.support.RollingFileLogger;

/**
 * Builds a file logger: its file buffer, its rolling by the period of the pattern's %d and by size
 * with %index, how many rolled files are kept, and whether one thread writes it from a queue.
 */
public class WLoggerBuilder {
    private final String fileName;
    private final ExceptionHandler handler;
    private boolean useDirectMemory;
    /**
     * 8 KiB, that is 8192 bytes, unless set.
     */
    private int fileBufferSize = 8 * 1024;
    private String filePattern;
    /**
     * Integer.MAX_VALUE keeps practically every rolled file.
     */
    private int backupSize = Integer.MAX_VALUE;
    /**
     * -1 leaves size rolling off until a positive size is set.
     */
    private long maxFileSize = -1;
    private boolean async;
    private int bufferSize = 1024;
    private AsyncLogger.DefaultAddAction addAction = new AsyncLogger.DefaultAddAction();

    private WLoggerBuilder(String fileName, ExceptionHandler handler) {
        this.fileName = fileName;
        this.handler = handler;
    }

    /**
     * File name and handler are fixed here; every other setting has a default.
     */
    public static WLoggerBuilder of(String fileName, ExceptionHandler handler) {
        return new WLoggerBuilder(fileName, handler);
    }

    public WLoggerBuilder setUseDirectMemory(boolean useDirectMemory) {
        this.useDirectMemory = useDirectMemory;
        return this;
    }

    public WLoggerBuilder setFileBufferSize(int fileBufferSize) {
        this.fileBufferSize = fileBufferSize;
        return this;
    }

    /**
     * A pattern such as {@code app.%d{yyyy-MM-dd-HH}.%index.log.gz}: the file rolls when the %d
     * period ends and, with %index, when it reaches the maximum size; a .gz ending gzips it.
     */
    public WLoggerBuilder rolling(String filePattern) {
        this.filePattern = filePattern;
        return this;
    }

    public WLoggerBuilder setBackupSize(int backupSize) {
        this.backupSize = backupSize;
        return this;
    }

    /**
     * Bytes; zero or less means no rolling by size.
     */
    public WLoggerBuilder setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
        return this;
    }

    public WLoggerBuilder async() {
        this.async = true;
        return this;
    }

    public WLoggerBuilder setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    public WLoggerBuilder setAddAction(AsyncLogger.DefaultAddAction addAction) {
        this.addAction = addAction;
        return this;
    }

    /**
     * Each call opens a new file logger; with async it is wrapped so one thread writes it from a
     * queue, and both layers report to the same handler.
     */
    public WLogger build() {
        RollingFileLogger fileLogger = new RollingFileLogger(fileName, handler, useDirectMemory, fileBufferSize,
                filePattern, backupSize, maxFileSize);
        return async ? new AsyncLogger(fileLogger, bufferSize, addAction, handler) : fileLogger;
    }
}
