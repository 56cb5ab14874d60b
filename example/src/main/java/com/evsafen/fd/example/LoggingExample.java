package com.evsafen.fd.example;

import ch.qos.logback.classic.LoggerContext;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs at several levels through logback.xml: the console shows INFO and above, the file
 * <evsafen.home>/logs/example_example.log everything from DEBUG, and ERROR lines go to the Flume
 * agent named in the error-log wconfig file.
 */
public class LoggingExample {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingExample.class);

    public static void main(String[] args) throws Exception {
        // The DEBUG line passes the file's threshold but not the console's.
        LOGGER.debug("debug: only in the file");
        LOGGER.info("info: console and file");
        LOGGER.warn("warn: console and file");
        LOGGER.error("error: console, file and the Flume agent", new IllegalStateException("example failure"));
        // the error log sends in batches each reporting window; give it one before stopping
        Thread.sleep(1500);
        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
        // The context was stopped first, so the file already holds every buffered line when its
        // path is printed.
        System.out.println("file log: " + new File(System.getProperty("evsafen.home"), "logs/example_example.log"));
    }
}
