/*
 * Rewrites the error-log config files and checks that the one WErrorLogConfig instance follows
 * each reload when deciding which apps report and which levels pass.
 */
package com.evsafen.fd.logging.logback.appender.errorlog;

import static com.evsafen.fd.logging.logback.appender.LogbackConfig.errorLogConfig;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;

import org.junit.Test;

public class WErrorLogConfigTest {

    @Test
    public void switchRules() throws Exception {
        errorLogConfig("error_log_flume_config.properties", "errorLog.flume.agents=127.0.0.1:1\n");
        // With switch=true every app reports unless it is listed as false.
        errorLogConfig("error_log_switch.properties", "switch=true\noff=false\n");
        WErrorLogConfig config = WErrorLogConfig.getInstance();
        assertTrue(config.isReportEnable("any"));
        assertFalse(config.isReportEnable("off"));

        // With switch=false only apps set to the literal true report; yes does not count.
        errorLogConfig("error_log_switch.properties", "switch=false\non=true\nother=yes\n");
        assertTrue(config.isReportEnable("on"));
        assertFalse(config.isReportEnable("other"));
        assertFalse(config.isReportEnable("any"));

        // With no switch line, even on=true is off.
        errorLogConfig("error_log_switch.properties", "on=true\n");
        assertFalse(config.isReportEnable("on"));
    }

    @Test
    public void levelRulesFollowTheReloadedMinimum() throws Exception {
        errorLogConfig("error_log_flume_config.properties", "errorLog.flume.agents=127.0.0.1:1\n");
        WErrorLogConfig config = WErrorLogConfig.getInstance();
        // With no minimum set, ERROR passes and WARN does not.
        assertFalse(config.isLevelEnabled(Level.WARN));
        assertTrue(config.isLevelEnabled(Level.ERROR));

        // 30000 is the integer logback gives WARN, so WARN passes while INFO, at 20000, does not.
        errorLogConfig("error_log_flume_config.properties", "errorLog.flume.report.logger.min.level=30000\n");
        assertTrue(config.isLevelEnabled(Level.WARN));
        assertFalse(config.isLevelEnabled(Level.INFO));

        // A level name rather than a number does not lower the minimum, so WARN is blocked again.
        errorLogConfig("error_log_flume_config.properties", "errorLog.flume.report.logger.min.level=warn\n");
        assertFalse(config.isLevelEnabled(Level.WARN));
    }
}
