/*
 * Test helper that builds isolated logback contexts from appender XML, pushes error-log server
 * settings through the config client, and polls changing text until it shows an expected fragment.
 */
package com.evsafen.fd.logging.logback.appender;

import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.evsafen.fd.wconfig.client.conf.support.UpdateConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Configures a fresh logback context from a logback.xml body, as users configure logback.
 */
public class LogbackConfig {
    /**
     * A new context per call keeps one test's appenders away from another's; the root logger at
     * DEBUG refers to appender A, so each snippet must name its appender A.
     */
    public static LoggerContext configure(String appenders) throws Exception {
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        String xml = "<configuration>" + appenders + "<root level=\"DEBUG\"><appender-ref ref=\"A\"/></root></configuration>";
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return context;
    }

    /**
     * Writes a config file of the error-log server, as the config centre would.
     */
    public static void errorLogConfig(String file, String data) throws Exception {
        assertTrue(UpdateConfig.get("w_fd_errorlog_server", file).update(data, "dev").get().isSuccess());
    }

    public static String waitFor(java.util.function.Supplier<String> text, String expected) throws InterruptedException {
        // Tries up to 100 times, 50 ms apart, for about five seconds, and returns the last text
        // even if the fragment never appeared.
        for (int i = 0; i < 100 && !text.get().contains(expected); i++) {
            Thread.sleep(50);
        }
        return text.get();
    }
}
