/*
 * Runs a job three ways against an in-process scheduling centre, each time waiting on the centre's
 * growing ACK count. First the centre triggers the annotated job with a parameter. Then it
 * reconfigures that job into two shards and triggers it again. Last, an injected client registers,
 * starts and triggers a second job, and lists the app's jobs. The centre is started before the
 * Spring context, which exports the app on the port property. Its ACK and log lists are read only
 * after all three runs, and the centre is stopped in the finally block even when the context
 * fails.
 */
package com.evsafen.fd.example;

import com.evsafen.fd.schedule.ACKMessage;
import com.evsafen.fd.schedule.JobDetail;
import com.evsafen.fd.schedule.JobDetailUpdateRequestBuilder;
import com.evsafen.fd.schedule.LoggerMessage;
import com.evsafen.fd.schedule.WScheduleJobContext;
import com.evsafen.fd.schedule.enums.JobRunMode;
import com.evsafen.fd.schedule.sdk.WScheduleJobTemplate;
import com.evsafen.fd.schedule.sdk.WScheduleRegistryTemplate;
import com.evsafen.fd.schedule.service.WScheduleOperations;
import com.evsafen.fd.schedule.spring.annotation.EnableWSchedule;
import com.evsafen.fd.schedule.spring.annotation.WScheduleClient;
import com.evsafen.fd.schedule.spring.annotation.WScheduleJob;
import com.evsafen.fd.server.SchedulingCentre;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Starts the scheduling-centre stand-in and a Spring app whose @WScheduleJob method the centre
 * triggers once plainly and once sharded in two; a @WScheduleClient bean then registers a job at run
 * time, configures and triggers it, and lists the app's jobs. Last it prints the ACKs and log lines
 * the centre got.
 */
@Configuration
@EnableWSchedule(exportPort = "${port}")
public class ScheduleExample {
    private static final String APP = "example";
    private static final String JOB = "report.daily";

    /**
     * The job reads everything from the context bound to the running call: parameter n, and which
     * shard of how many it is running.
     */
    public static class ReportJobs {
        @WScheduleJob(JOB)
        public void daily() {
            WScheduleJobContext context = WScheduleJobContext.currentContext();
            // With the plain trigger n comes from the trigger's JSON; after the sharded config
            // each of the two runs logs its own shard item.
            context.getLogger().info("building report, n={}, part {} of {}", context.getParameters().getInteger("n"),
                    context.getShardingItem(), context.getShardingCount());
        }
    }

    /**
     * Declared as a bean so the annotated daily method is part of the Spring context.
     */
    @Bean
    public ReportJobs reportJobs() {
        return new ReportJobs();
    }

    public static class JobAdmin {
        @WScheduleClient
        private WScheduleRegistryTemplate registry;
        @WScheduleClient
        private WScheduleJobTemplate jobs;
    }

    @Bean
    public JobAdmin jobAdmin() {
        return new JobAdmin();
    }

    /**
     * Waits until the centre has the given number of ACKs, and a little longer for the job's log lines.
     */
    private static void awaitAcks(SchedulingCentre centre, int count) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about five seconds, then returns whether or
        // not the count was reached.
        for (int i = 0; i < 100 && centre.getAcks().size() < count; i++) {
            Thread.sleep(50);
        }
        // The extra 300 ms always passes, so log lines sent after the last ACK can still arrive.
        Thread.sleep(300);
    }

    public static void main(String[] args) throws Exception {
        SchedulingCentre centre = SchedulingCentre.start();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ScheduleExample.class)) {
            // The centre's operations act on the app and job by name, as the centre would from its
            // own console.
            WScheduleOperations operations = centre.operations();
            System.out.println("endpoints: " + operations.availableEndpoints(APP, JOB).getData());
            // The parameter {"n":"1"} is what the job reads as n on this first run.
            operations.triggerSchedule(APP, JOB, "{\"n\":\"1\"}");
            // The count is cumulative over the whole run: one ACK after this plain trigger.
            awaitAcks(centre, 1);

            // Sharding mode with shardingTotal 2 gives the parameter map one entry per shard item,
            // keyed 0 and 1.
            operations.configJobDetail(APP, JOB, JobDetailUpdateRequestBuilder.aJobDetailUpdateRequest()
                    .jobDesc("daily report").cron("0 0 1 * * ?").jobParam("{\"n\":\"2\"}").runMode(JobRunMode.Sharding)
                    .shardingTotal(2).shardingParam("{\"0\":{\"region\":\"north\"},\"1\":{\"region\":\"south\"}}").build());
            // This trigger passes no parameter string; the awaited total of three is the earlier
            // ACK plus one per shard.
            operations.triggerSchedule(APP, JOB, null);
            awaitAcks(centre, 3);

            JobAdmin admin = context.getBean(JobAdmin.class);
            // Registers a second job at run time, with its body as a lambda that logs the days
            // parameter and Simple run mode.
            admin.registry.registerJob("cleanup.hourly", () -> WScheduleJobContext.currentContext().getLogger()
                    .info("cleaning up {} days", WScheduleJobContext.currentContext().getParameters().getInteger("days")),
                    JobDetailUpdateRequestBuilder.aJobDetailUpdateRequest().jobDesc("hourly cleanup").cron("0 0 * * * ?")
                            .jobParam("{\"days\":\"7\"}").runMode(JobRunMode.Simple).build());
            // The job is started before it is triggered; the fourth ACK is the one awaited.
            admin.jobs.startJob("cleanup.hourly");
            admin.jobs.triggerSchedule("cleanup.hourly", null);
            awaitAcks(centre, 4);
            System.out.println("== jobs of " + APP);
            for (JobDetail job : admin.jobs.listJobs()) {
                System.out.println(job.getJobName() + " status=" + job.getStatus() + " runMode=" + job.getRunMode()
                        + " desc=" + job.getJobDesc());
            }

            System.out.println("== ACKs the centre received");
            for (ACKMessage ack : centre.getAcks()) {
                System.out.println("task " + ack.getTaskId() + " success=" + ack.getSuccess() + " sharding=" + ack.getShardingMode());
            }
            System.out.println("== log lines the centre received");
            for (LoggerMessage log : centre.getLogs()) {
                System.out.println("task " + log.getTaskId() + ": " + log.getMessage());
            }
        } finally {
            // Stopping here also runs when the context or a step fails, after the context itself
            // has been closed.
            centre.stop();
        }
        // exit ends the JVM whatever threads the context or the centre leave running.
        System.exit(0);
    }
}
