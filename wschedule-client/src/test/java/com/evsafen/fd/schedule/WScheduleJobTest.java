package com.evsafen.fd.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.fd.schedule.enums.JobRunMode;
import com.evsafen.fd.schedule.spring.annotation.EnableWSchedule;
import com.evsafen.fd.schedule.spring.annotation.WScheduleJob;
import com.evsafen.fd.server.SchedulingCentre;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class WScheduleJobTest {
    static final String APP = TestCentre.APP;
    /**
     * Each run adds "name|taskId|n|part|item/count|pool", for example
     * "sample.plain|123|7|null|null/null|true".
     */
    static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<>();
    static SchedulingCentre centre;
    static AnnotationConfigApplicationContext context;
    static Endpoint exported;

    public static class Jobs {
        @WScheduleJob("sample.plain")
        public void plain() {
            WScheduleJobContext job = WScheduleJobContext.currentContext();
            job.getLogger().info("working on {}", job.getParameters().getInteger("n"));
            RUNS.add(job.getJobName() + "|" + job.getTaskId() + "|" + job.getParameters().getInteger("n") + "|"
                    + job.getParameters().getInteger("part") + "|" + job.getShardingItem() + "/" + job.getShardingCount()
                    + "|" + Thread.currentThread().getName().startsWith("wschedule"));
        }

        @WScheduleJob("sample.failing")
        public void failing() {
            throw new IllegalStateException("broken job");
        }
    }

    @Configuration
    @EnableWSchedule(exportPort = "${port}")
    static class App {
        @Bean
        Jobs jobs() {
            return new Jobs();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        centre = TestCentre.get();
        exported = TestCentre.nextExportPort();
        context = new AnnotationConfigApplicationContext(App.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void jobsAreExportedOnThePortFromTheAppConfigAndKeptInTheStore() throws Exception {
        // Expects exactly one endpoint: the port written in start().
        assertEquals("[" + exported + "]", centre.operations().availableEndpoints(APP, "sample.plain").getData().toString());
    }

    @Test
    public void aDuplicateIsRefusedAndTheFirstJobRunsWithItsContextLogsAndAcknowledges() throws Exception {
        try {
            // Goes to the same default registry that holds the annotated job, so the name is
            // already taken.
            ServiceLoader.load(WScheduleJobRegistry.class).getDefault().register("sample.plain", () -> { });
            throw new AssertionError("a second job of the same name was accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("重复任务注册"));
        }
        RUNS.clear();
        assertTrue(centre.operations().triggerSchedule(APP, "sample.plain", "{\"n\":\"7\"}").getData());
        String run = RUNS.poll(10, TimeUnit.SECONDS);
        assertNotNull(run);
        String[] fields = run.split("\\|");
        assertEquals("sample.plain", fields[0]);
        // A non-sharded run has no part, no sharding item and no count, and it runs on a pool
        // thread named with the wschedule prefix.
        assertEquals("7|null|null/null|true", run.substring(run.indexOf("|7|") + 1));
        long taskId = Long.parseLong(fields[1]);

        ACKMessage ack = TestCentre.ack("sample.plain", taskId);
        assertTrue(ack.getSuccess());
        assertFalse(ack.getShardingMode());

        File log = new File(System.getProperty("evsafen.home"), "logs/wschedule.log");
        String local = TestCentre.await(() -> {
            try {
                String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
                return text.contains("working on 7") ? text : null;
            } catch (Exception e) {
                return null;
            }
        });
        assertNotNull(local);
        // The local log line carries taskId and an empty sharding field. The remote message keeps
        // taskId as a field instead of in its text.
        assertTrue(local.contains("INFO jobId[") && local.contains("taskId[" + taskId + "] sharding[]"));
        LoggerMessage remote = TestCentre.await(() -> centre.getLogs().stream()
                .filter(m -> m.getMessage().contains("working on 7")).findFirst().orElse(null));
        assertEquals(Long.valueOf(taskId), remote.getTaskId());
        assertFalse(remote.getMessage().contains("taskId["));
    }

    @Test
    public void failedRunIsAcknowledgedWithItsStack() throws Exception {
        // The ack is read by its position after this count, so acks left by earlier tests are not
        // picked up.
        int before = centre.getAcks().size();
        assertTrue(centre.operations().triggerSchedule(APP, "sample.failing", "").getData());
        ACKMessage ack = TestCentre.await(() -> centre.getAcks().size() > before ? centre.getAcks().get(before) : null);
        TestCentre.ack("sample.failing", ack.getTaskId());
        assertFalse(ack.getSuccess());
        assertFalse(ack.getStatus().isSuccess());
        assertTrue(ack.getErrorMessage().contains("IllegalStateException: broken job"));
    }

    @Test
    public void shardedRunStartsOneWorkerPerItemWithMergedParameters() throws Exception {
        RUNS.clear();
        centre.operations().findJobByName(APP, "sample.plain");
        // Item 0 gets part 10 plus the job's n=1. Item 1 gets part 11 and overrides n with 2.
        JobDetailUpdateRequest request = JobDetailUpdateRequestBuilder.aJobDetailUpdateRequest().jobDesc("sharded")
                .cron("0 * * * * ?").jobParam("{\"n\":\"1\"}").runMode(JobRunMode.Sharding).shardingTotal(2)
                .shardingParam("{\"0\":{\"part\":\"10\"},\"1\":{\"part\":\"11\",\"n\":\"2\"}}").build();
        assertTrue(centre.operations().configJobDetail(APP, "sample.plain", request).isSuccess());
        try {
            assertTrue(centre.operations().triggerSchedule(APP, "sample.plain", null).getData());
            List<String> runs = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                String run = RUNS.poll(10, TimeUnit.SECONDS);
                assertTrue(TestCentre.ack("sample.plain", Long.parseLong(run.split("\\|")[1])).getShardingMode());
                // Drops the name and task id, keeping from the third field on, because task ids
                // differ per item.
                runs.add(run.substring(run.indexOf("|", run.indexOf("|") + 1) + 1));
            }
            Collections.sort(runs);
            assertEquals("[1|10|0/2|true, 2|11|1/2|true]", runs.toString());
        } finally {
            // Restores simple mode so later tests trigger a single run.
            request.setRunMode(JobRunMode.Simple);
            centre.operations().configJobDetail(APP, "sample.plain", request);
        }
    }
}
