/*
 * Captures System.out into a buffer around each test and checks what WConsoleAppender prints for
 * its settings: level filtering and the layout with line numbers when writing synchronously, the
 * abbreviated layout when async without location, and an explicit layout overriding both; one test
 * drives a plain ConsoleAppender through WPatternLayoutEncoder.
 */
package com.evsafen.fd.logging.logback.appender;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WConsoleAppenderTest {
    /**
     * Kept so restore can put the real stream back for later tests.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    private Logger logger(String settings) throws Exception {
        LoggerContext context = LogbackConfig.configure("<appender name=\"A\" class=\""
                + WConsoleAppender.class.getName() + "\">" + settings + "</appender>");
        return context.getLogger("console.test");
    }

    @Test
    public void devLayoutPrintsLineNumbersAndLevelFiltersSynchronously() throws Exception {
        // With async off the event is printed on the calling thread, so the buffer can be read at
        // once; level INFO drops the debug line.
        Logger logger = logger("<async>false</async><level>INFO</level>");
        logger.debug("hidden");
        logger.info("shown");
        String text = out.toString("UTF-8");
        assertTrue(text, text.matches("(?s).* INFO wtraceId\\[\\] wtracer\\[\\] \\[main\\] console\\.test:\\d+ - shown\\n"));
        assertFalse(text.contains("hidden"));
    }

    @Test
    public void asyncAppenderWithoutLocationUsesTheProductionLayout() throws Exception {
        // Async by default, so the text is polled; without location the logger name shortens to
        // c.test and no line number appears.
        logger("<includeLocation>false</includeLocation>").warn("later");
        String text = LogbackConfig.waitFor(() -> out.toString(), "later");
        assertTrue(text, text.contains(" WARN wtraceId[] wtracer[] [main] c.test - later"));
    }

    @Test
    public void patternLayoutEncoderServesAPlainAppender() throws Exception {
        LoggerContext context = LogbackConfig.configure("<appender name=\"A\" class=\"ch.qos.logback.core.ConsoleAppender\">"
                + "<encoder class=\"com.evsafen.fd.logging.logback.encoder.WPatternLayoutEncoder\">"
                + "<pattern>[%X{user}] %c{1} %m%n</pattern></encoder></appender>");
        // Removed in finally so the MDC value does not leak into other tests on this thread.
        org.slf4j.MDC.put("user", "u1");
        try {
            context.getLogger("plain.encoder").info("encoded");
        } finally {
            org.slf4j.MDC.remove("user");
        }
        assertTrue(out.toString("UTF-8").endsWith("[u1] p.encoder encoded\n"));
    }

    @Test
    public void givenLayoutWins() throws Exception {
        logger("<async>false</async><layout>%p|%m%n</layout>").error("plain");
        assertTrue(out.toString("UTF-8").endsWith("ERROR|plain\n"));
    }
}
