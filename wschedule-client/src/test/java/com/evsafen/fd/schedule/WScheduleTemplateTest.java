package com.evsafen.fd.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evsafen.api.pojo.RpcResult;
import com.evsafen.api.pojo.Status;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.fd.schedule.enums.JobRunMode;
import com.evsafen.fd.schedule.enums.JobStatus;
import com.evsafen.fd.schedule.exception.WScheduleException;
import com.evsafen.fd.schedule.sdk.WScheduleJobTemplate;
import com.evsafen.fd.schedule.sdk.WScheduleRegistryTemplate;
import com.evsafen.fd.schedule.service.TriggerService;
import com.evsafen.fd.schedule.spring.annotation.EnableWSchedule;
import com.evsafen.fd.schedule.spring.annotation.WScheduleClient;
import com.evsafen.fd.schedule.spring.annotation.WScheduleJob;
import com.evsafen.fd.schedule.spring.config.WScheduleAnnotationBeanPostProcessor;
import com.evsafen.fd.schedule.trigger.container.TriggerContainer;
import com.evsafen.fd.server.SchedulingCentre;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class WScheduleTemplateTest {
    static final String APP = TestCentre.APP;
    static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<>();
    static SchedulingCentre centre;
    static AnnotationConfigApplicationContext context;
    static Client client;
    static Endpoint exported;

    /**
     * The template is injected through an annotated field and the registry through an annotated
     * setter.
     */
    public static class Client {
        @WScheduleClient
        private WScheduleJobTemplate jobs;
        private WScheduleRegistryTemplate registry;

        @WScheduleClient
        public void setRegistry(WScheduleRegistryTemplate registry) {
            this.registry = registry;
        }
    }

    public static class XmlJobs {
        @WScheduleJob("xml.job")
        public void run() {
            RUNS.add("xml " + WScheduleJobContext.currentContext().getTaskId());
        }
    }

    @Configuration
    @EnableWSchedule(exportPort = "${port}")
    static class App {
        @Bean
        Client client() {
            return new Client();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        centre = TestCentre.get();
        exported = TestCentre.nextExportPort();
        context = new AnnotationConfigApplicationContext(App.class);
        client = context.getBean(Client.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    private static JobDetail job(String name) {
        return client.jobs.findJobByName(name).orElse(null);
    }

    @Test
    public void templateOperationsAreAnsweredByTheCentre() throws Exception {
        // A job registered at runtime starts as UNSTARTED.
        client.registry.registerJob("tpl.runtime", () -> RUNS.add("runtime " + WScheduleJobContext.currentContext().getTaskId()));
        assertEquals(JobStatus.UNSTARTED, job("tpl.runtime").getStatus());
        assertTrue(client.jobs.listJobs().stream().anyMatch(j -> j.getJobName().equals("tpl.runtime")));
        List<Endpoint> endpoints = client.jobs.availableEndpoints("tpl.runtime");
        assertEquals("[" + exported + "]", endpoints.toString());
        client.jobs.configEndpoints("tpl.runtime", endpoints);

        try {
            // A request without jobDesc fails as a WScheduleException whose cause names jobDesc.
            client.jobs.configJobDetail("tpl.runtime", JobDetailUpdateRequestBuilder.aJobDetailUpdateRequest().cron("x").build());
            throw new AssertionError("an invalid request was sent");
        } catch (WScheduleException e) {
            assertTrue(e.getCause().getMessage().contains("jobDesc"));
        }
        client.jobs.configJobDetail("tpl.runtime", JobDetailUpdateRequestBuilder.aJobDetailUpdateRequest()
                .jobDesc("runtime job").cron("0 * * * * ?").runMode(JobRunMode.Simple).build());
        assertEquals("runtime job", job("tpl.runtime").getJobDesc());

        // Lifecycle: start gives SCHEDULED, stop gives PAUSED, resume gives SCHEDULED again. Only
        // stopJob takes the app name here.
        assertTrue(client.jobs.startJob("tpl.runtime").get());
        assertEquals(JobStatus.SCHEDULED, job("tpl.runtime").getStatus());
        assertTrue(client.jobs.stopJob(APP, "tpl.runtime").get());
        assertEquals(JobStatus.PAUSED, job("tpl.runtime").getStatus());
        assertTrue(client.jobs.resumeJob("tpl.runtime").get());
        assertEquals(JobStatus.SCHEDULED, job("tpl.runtime").getStatus());

        assertTrue(client.jobs.triggerSchedule("tpl.runtime", "").get());
        String run = RUNS.poll(10, TimeUnit.SECONDS);
        assertTrue(run, run.startsWith("runtime "));
        // substring(8) strips "runtime ". Waiting for the ack ensures the task has been released
        // before the job is removed.
        TestCentre.ack("tpl.runtime", Long.parseLong(run.substring(8)));
        assertTrue(client.jobs.removeJob("tpl.runtime").get());
        // A removed job can still be found, with status REMOVED.
        assertEquals(JobStatus.REMOVED, job("tpl.runtime").getStatus());

        // The overloads that take an app name read another app's jobs.
        centre.operations().registerJob("otherapp", "other.job");
        assertEquals("other.job", client.jobs.listJobs("otherapp").get(0).getJobName());
        assertTrue(client.jobs.findJobByName("otherapp", "other.job").isPresent());
        assertFalse(client.jobs.findJobByName("otherapp", "missing").isPresent());
    }

    @Test
    public void jobRegisteredWithARequestIsConfiguredRunsAndUnregisters() throws Exception {
        client.registry.registerJob("tpl.configured",
                () -> RUNS.add("configured " + WScheduleJobContext.currentContext().getParameters().getInteger("n")),
                JobDetailUpdateRequestBuilder.aJobDetailUpdateRequest().jobDesc("configured job").cron("0 * * * * ?")
                        .jobParam("{\"n\":\"5\"}").runMode(JobRunMode.Simple).build());
        assertEquals("configured job", job("tpl.configured").getJobDesc());
        assertTrue(client.jobs.triggerSchedule("tpl.configured", null).get());
        // The jobParam from the registration request reaches the job as its parameters.
        assertEquals("configured 5", RUNS.poll(10, TimeUnit.SECONDS));

        client.registry.unregisterJob("tpl.configured");
        AbstractWScheduleJobRegistry<?> registry = (AbstractWScheduleJobRegistry<?>) ServiceLoader.load(WScheduleJobRegistry.class).getDefault();
        assertFalse(registry.contains("tpl.configured"));
        // Unregistering clears both the local registry and the centre's endpoint list.
        assertTrue(client.jobs.availableEndpoints("tpl.configured").isEmpty());
    }

    @Test
    public void templateRejectsBlankUnresolvedAndLongNames() {
        String[] names = {" ", "${no.such.property}", "a2345678901234567890123456789012345678901234567890"};
        String[] messages = {"任务名称不能为空", "任务名称无法解析", "任务名称长度不能超过50."};
        for (int i = 0; i < names.length; i++) {
            try {
                client.registry.registerJob(names[i], () -> { });
                throw new AssertionError(names[i]);
            } catch (RuntimeException e) {
                // Template errors carry the dynamic-registration prefix before the specific
                // reason.
                assertEquals("动态注册WSchedule任务，" + messages[i], e.getMessage());
            }
        }
        try {
            // The overload that takes a request also resolves the name first, even with a null
            // request.
            client.registry.registerJob("${no.such.property}", () -> { }, null);
            throw new AssertionError("unresolved name accepted");
        } catch (RuntimeException e) {
            assertEquals("动态注册WSchedule任务，任务名称无法解析", e.getMessage());
        }
    }

    @Test
    public void xmlAnnotationDrivenExportsOnTheConfiguredPort() throws Exception {
        Endpoint port = TestCentre.nextExportPort();
        try (ClassPathXmlApplicationContext xml = new ClassPathXmlApplicationContext("wschedule-context.xml")) {
            // The XML setup gives the bean post processor order 3.
            assertEquals(3, xml.getBean(WScheduleAnnotationBeanPostProcessor.class).getOrder());
            assertEquals("[" + port + "]", centre.operations().availableEndpoints(APP, "xml.job").getData().toString());
            assertTrue(centre.operations().triggerSchedule(APP, "xml.job", "").getData());
            String run = RUNS.poll(10, TimeUnit.SECONDS);
            assertTrue(run, run.startsWith("xml "));
            // substring(4) strips "xml ".
            TestCentre.ack("xml.job", Long.parseLong(run.substring(4)));
        }
    }

    @Test
    public void centreCommandsOnARunningTask() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Written on the job thread and read only after the latch, which makes the write visible.
        long[] taskId = new long[1];
        client.registry.registerJob("tpl.slow", () -> {
            taskId[0] = WScheduleJobContext.currentContext().getTaskId();
            started.countDown();
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                // Wrapping the InterruptedException turns the kill into an ordinary failure, so
                // the ack carries this message rather than the interrupted text.
                throw new IllegalStateException("stopped while sleeping", e);
            }
        });
        assertTrue(client.jobs.triggerSchedule("tpl.slow", "").get());
        assertTrue(started.await(10, TimeUnit.SECONDS));
        TriggerService trigger = centre.triggerService(APP, "tpl.slow");
        assertTrue(trigger.contains("tpl.slow", taskId[0]).getData());
        // While the task runs, its stack shows Thread.sleep.
        assertTrue(trigger.getStackTrace("tpl.slow").getData().contains("sleep"));

        assertTrue(trigger.kill("tpl.slow", taskId[0]).isSuccess());
        ACKMessage ack = TestCentre.ack("tpl.slow", taskId[0]);
        assertFalse(ack.getSuccess());
        assertTrue(ack.getErrorMessage().contains("stopped while sleeping"));
        assertFalse(trigger.contains("tpl.slow", taskId[0]).getData());
        // With no worker left, asking for a stack fails.
        assertFalse(trigger.getStackTrace("tpl.slow").isSuccess());
        // The ack stays available from the trigger service after the worker is gone.
        assertEquals(ack, trigger.acquireAck("tpl.slow", taskId[0]).getData());
        try {
            trigger.fetchLogs(null, taskId[0], 0);
            throw new AssertionError("logs were fetched");
        } catch (UnsupportedOperationException expected) {
            assertNotNull(expected.getMessage());
        }
    }

    @Test
    public void containerIgnoresADuplicateTaskAndReportsUnknownOnes() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        client.registry.registerJob("tpl.blocking", () -> {
            runs.incrementAndGet();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        TriggerContainer container = ServiceLoader.load(TriggerContainer.class).getDefault();
        TriggerMessage message = new TriggerMessage();
        message.setJobName("tpl.blocking");
        message.setJobParams("");
        message.setTaskId(900001L);
        // The same task id is triggered twice. The second trigger is ignored, so runs stays at 1.
        container.trigger(message);
        container.trigger(message);
        assertTrue(container.contain("tpl.blocking", 900001L));
        // An unknown task id and an unknown job name both get status 10.
        String missing = Status.create(10, "未发现任务线程, 可能已被移除").toString();
        assertEquals(missing, container.unTrigger("tpl.blocking", 424242L, "test").toString());
        assertEquals(missing, container.unTrigger("no.such.job", 900001L, "test").toString());
        // Releases the job, then waits for its ack before checking the run count.
        release.countDown();
        TestCentre.ack("tpl.blocking", 900001L);
        assertEquals(1, runs.get());
        RpcResult<ACKMessage> ack = centre.triggerService(APP, "tpl.blocking").acquireAck("tpl.blocking", 900001L);
        assertTrue(ack.getData().getSuccess());
    }
}
