package com.evsafen.fd.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsafen.fd.schedule.logger.LogDisplayConfig;
import com.evsafen.fd.schedule.logger.LogMessage;
import com.evsafen.fd.schedule.support.JobNameReWriteSupport;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScheduleRulesTest {

    /**
     * Records calls instead of storing jobs. contains is true once a register was recorded, and
     * unregistering never clears it.
     */
    static class Recording extends AbstractWScheduleJobRegistry<WScheduleJobInvocation> {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void doRegister(String jobName, WScheduleJobInvocation invocation) {
            calls.add("register " + jobName);
        }

        @Override
        protected void doUnRegister(String jobName) {
            calls.add("unregister " + jobName);
        }

        @Override
        public void invoke(WScheduleJobContext context) {
        }

        @Override
        protected boolean doContains(String jobName) {
            return calls.contains("register " + jobName);
        }
    }

    static class Callback implements WScheduleJobRegistryCallBack {
        String outcome;

        @Override
        public void onComplete() {
            outcome = "complete";
        }

        @Override
        public void onError(Throwable t) {
            outcome = t.getMessage();
        }
    }

    /**
     * Returns the IllegalArgumentException message, or null when the call is accepted. Other
     * exceptions propagate.
     */
    private static String rejection(Runnable call) {
        try {
            call.run();
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test
    public void registryChecksNamesAndReportsToCallbacks() {
        Recording registry = new Recording();
        // A whitespace-only name gets the empty-name message, and a hyphen breaks the
        // allowed-character rule.
        assertEquals("任务名称必须不能为空", rejection(() -> registry.register(" ", () -> { })));
        assertEquals("任务名称只支持数字、小写字母、大写字母、点号", rejection(() -> registry.register("bad-name", () -> { })));
        registry.register("Job.1", () -> { });
        assertTrue(registry.contains("Job.1"));

        Callback ok = new Callback();
        // With a callback, outcomes go to onComplete or onError instead of being thrown, so the
        // underscore in job_3 shows up as the callback's outcome.
        registry.register("job.2", () -> { }, ok);
        assertEquals("complete", ok.outcome);
        Callback failed = new Callback();
        registry.register("job_3", () -> { }, failed);
        assertEquals("任务名称只支持数字、小写字母、大写字母、点号", failed.outcome);
        Callback removed = new Callback();
        // Unregistering does not check the name pattern, so a hyphenated name still reaches
        // doUnRegister.
        registry.unRegister("job-4", removed);
        assertEquals("complete", removed.outcome);
        // Rejected names never reach doRegister.
        assertEquals("[register Job.1, register job.2, unregister job-4]", registry.calls.toString());
    }

    @Test
    public void jobNamesGetTheProfileOutsideDevBetaAndProd() {
        try {
            // A profile other than beta is appended as a suffix, as in "sync.test1". A
            // server.environment of PROD suppresses the suffix even when the profile is test1.
            System.setProperty("wconfig.profile", "test1");
            assertEquals("sync.test1", JobNameReWriteSupport.rewrite("sync"));
            System.setProperty("wconfig.profile", "beta");
            assertEquals("sync", JobNameReWriteSupport.rewrite("sync"));
            System.setProperty("wconfig.profile", "test1");
            System.setProperty("server.environment", "PROD");
            assertEquals("sync", JobNameReWriteSupport.rewrite("sync"));
        } finally {
            // Cleared so later tests see neither property, and then the name is left unchanged.
            System.clearProperty("wconfig.profile");
            System.clearProperty("server.environment");
        }
        assertEquals("sync", JobNameReWriteSupport.rewrite("sync"));
    }

    @Test
    public void displayLogFieldsFollowTheConfig() {
        LogMessage message = new LogMessage();
        message.setTimestamp(Timestamp.valueOf("2026-01-02 03:04:05.006"));
        message.setThreadName("worker");
        message.setLogLevel("INFO");
        message.setTrace("t1");
        message.setLoggerName("a.b.C");
        message.setShortLoggerName("C");
        message.setJobId("9");
        message.setShardingItem(1);
        message.setLogMessage("hello");
        // The local config shows jobId, taskId and sharding with empty brackets for unset values.
        // The remote config omits all three.
        assertEquals("2026-01-02 03:04:05.006 [worker] INFO jobId[9] taskId[] sharding[1] t1 a.b.C - hello",
                message.buildDisplayLog(LogDisplayConfig.getLocalLogDisplayConfig()));
        assertEquals("2026-01-02 03:04:05.006 [worker] INFO t1 a.b.C - hello",
                message.buildDisplayLog(LogDisplayConfig.getRemoteLogDisplayConfig()));

        // With no timestamp or thread shown, the text starts with a space. The throwable follows
        // the message with no separator.
        LogDisplayConfig bare = new LogDisplayConfig();
        bare.setLogLevelInBrackets(true);
        bare.setShowShortLoggerName(true);
        bare.setShowJobName(true);
        message.setThrowable(new IllegalStateException("boom"));
        String text = message.buildDisplayLog(bare);
        assertTrue(text, text.startsWith(" [INFO] jobName[] C - hellojava.lang.IllegalStateException: boom"));
    }
}
