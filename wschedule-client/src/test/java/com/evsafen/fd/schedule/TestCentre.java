package com.evsafen.fd.schedule;

import static org.junit.Assert.assertTrue;

import com.evsafen.common.util.NetUtils;
import com.evsafen.fd.server.SchedulingCentre;
import com.evsafen.fd.wconfig.client.conf.support.UpdateConfig;

import java.util.function.Supplier;

/**
 * One scheduling centre for the test JVM, and the app's wconfig port.
 */
class TestCentre {
    static final String APP = "schedapp";
    private static SchedulingCentre centre;

    /**
     * Synchronized lazy start, so every test class in the JVM shares one centre.
     */
    static synchronized SchedulingCentre get() throws Exception {
        if (centre == null) {
            centre = SchedulingCentre.start();
        }
        return centre;
    }

    /**
     * Writes a free port as the app's wconfig port, for the next context to export on.
     */
    static Endpoint nextExportPort() throws Exception {
        int port = NetUtils.getAvailablePort();
        assertTrue(UpdateConfig.get(APP, "wschedule.properties").update("port=" + port, "dev").get().isSuccess());
        return new Endpoint("127.1", port);
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), and returns the last value, which may
     * still be null.
     */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100 && value.get() == null; i++) {
            Thread.sleep(50);
        }
        return value.get();
    }

    /**
     * The task's ACK, once the client has also let go of the task.
     */
    static ACKMessage ack(String job, long taskId) throws Exception {
        // Uses the centre field, so get() must have run first. The result of the second wait is
        // discarded, so a timeout there does not fail the test.
        ACKMessage ack = await(() -> centre.getAcks().stream().filter(a -> a.getTaskId() == taskId).findFirst().orElse(null));
        await(() -> centre.triggerService(APP, job).contains(job, taskId).getData() ? null : true);
        return ack;
    }
}
