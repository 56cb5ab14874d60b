/*
 * Runs a Flume Avro source on a free local port that feeds an in-memory channel, and points the
 * error-log configuration at that port with app logdemo enabled. It then logs through
 * WErrorLogAppender and checks the one event that arrives: its headers, its JSON body, and that
 * the WARN below the minimum level was never sent.
 */
package com.evsafen.fd.logging.logback.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.evsafen.common.util.NetUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.source.AvroSource;
import org.junit.Test;

public class WErrorLogAppenderTest {

    /**
     * Polls until an event arrives or the timeout passes, and then returns null; each take runs
     * inside its own begin, commit and close because Flume channels hand out events only within a
     * transaction.
     */
    private static Event take(Channel channel, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Transaction transaction = channel.getTransaction();
            transaction.begin();
            Event event = channel.take();
            transaction.commit();
            transaction.close();
            if (event != null) {
                return event;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void errorsOfEnabledAppsReachTheFlumeAgentWithTheirHeaders() throws Exception {
        int port = NetUtils.getAvailablePort();
        LogbackConfig.errorLogConfig("error_log_flume_config.properties",
                "errorLog.flume.agents=127.0.0.1:" + port + "\nerrorLog.flume.report.window=100\n");
        // switch=false turns reporting off for every app except those set to true, so only logdemo
        // reports.
        LogbackConfig.errorLogConfig("error_log_switch.properties", "switch=false\nlogdemo=true\n");

        MemoryChannel channel = new MemoryChannel();
        Configurables.configure(channel, new Context());
        channel.start();
        // A replicating selector over one channel sends every event the source accepts into that
        // channel.
        ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
        selector.setChannels(Collections.<Channel>singletonList(channel));
        AvroSource source = new AvroSource();
        source.setChannelProcessor(new ChannelProcessor(selector));
        Context sourceContext = new Context();
        sourceContext.put("bind", "127.0.0.1");
        sourceContext.put("port", String.valueOf(port));
        Configurables.configure(source, sourceContext);
        source.start();
        // Stopping the source and channel in finally frees the port even when an assertion fails.
        try {
            // Of the extra headers, team=core is added and level=TRACE does not replace the event
            // level; broken, which has no value, and k=v=w, which has two equals signs, are
            // dropped. batchSize many is not a number, yet the appender still delivers.
            LoggerContext context = LogbackConfig.configure("<appender name=\"A\" class=\"" + WErrorLogAppender.class.getName()
                    + "\"><additionalAvroHeaders>team=core;level=TRACE;broken;k=v=w</additionalAvroHeaders>"
                    + "<batchSize>many</batchSize><type>java</type></appender>");
            Logger logger = context.getLogger("errors.test");
            logger.warn("below the minimum level");
            logger.error("failed {}", 42);

            Event event = take(channel, 10000);
            assertNotNull(event);
            Map<String, String> headers = event.getHeaders();
            assertEquals("logdemo", headers.get("application"));
            assertEquals("8080", headers.get("port"));
            assertEquals("java", headers.get("type"));
            assertEquals("ERROR", headers.get("level"));
            assertEquals("errors.test", headers.get("logger"));
            assertEquals("main", headers.get("thread"));
            // The message header keeps the unformatted pattern, while the body holds the formatted
            // text, failed 42.
            assertEquals("failed {}", headers.get("message"));
            assertEquals(headers.get("key"), headers.get("timestamp"));
            assertEquals("core", headers.get("team"));
            assertNotNull(headers.get("host"));
            assertNotNull(headers.get("ip"));
            assertNull(headers.get("k"));
            assertNull(headers.get("broken"));
            JsonNode body = new ObjectMapper().readTree(event.getBody());
            assertEquals("ERROR", body.get("header").get("level").asText());
            assertTrue(body.get("body").asText().contains("failed 42"));
            // A further 500 ms with nothing arriving shows that the WARN event was never sent.
            assertNull(take(channel, 500));
            context.stop();
        } finally {
            source.stop();
            channel.stop();
        }
    }
}
