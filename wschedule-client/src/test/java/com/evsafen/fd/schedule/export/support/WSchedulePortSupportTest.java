/*
 * Checks that WSchedulePortSupport.selectPortAndPersistent returns a free port and writes it as
 * port=<n> to store/wschedule.properties under the evsafen.home directory. Later calls return that
 * stored port whatever argument they pass, and a port that is already bound is swapped for another
 * one, which is then stored.
 */
package com.evsafen.fd.schedule.export.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evsafen.common.util.NetUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class WSchedulePortSupportTest {

    /**
     * Reads the whole persisted store as UTF-8 text so that the assertions can look for the port
     * entry.
     */
    private static String store() throws Exception {
        return new String(Files.readAllBytes(new File(System.getProperty("evsafen.home"), "store/wschedule.properties").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void keepsTheChosenPortAndReplacesATakenOne() throws Exception {
        WSchedulePortSupport support = new WSchedulePortSupport();
        int free = NetUtils.getAvailablePort();
        assertEquals(Integer.valueOf(free), support.selectPortAndPersistent(free));
        assertTrue(store().contains("port=" + free));
        // Null and an unrelated number both still give back the port stored by the first call.
        assertEquals(Integer.valueOf(free), support.selectPortAndPersistent(null));
        assertEquals(Integer.valueOf(free), support.selectPortAndPersistent(20070));

        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Integer chosen = support.selectPortAndPersistent(taken.getLocalPort());
            assertNotEquals(Integer.valueOf(taken.getLocalPort()), chosen);
            assertTrue(store().contains("port=" + chosen));
        }
    }
}
