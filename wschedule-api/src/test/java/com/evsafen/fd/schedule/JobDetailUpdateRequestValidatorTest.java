package com.evsafen.fd.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsafen.fd.schedule.enums.JobFailover;
import com.evsafen.fd.schedule.enums.JobRunMode;

import java.util.Map;

import org.junit.Test;

public class JobDetailUpdateRequestValidatorTest {

    /**
     * Simple mode skips every sharding check. 200 is the highest retry count accepted with
     * Failover.
     */
    private static JobDetailUpdateRequestBuilder valid() {
        return JobDetailUpdateRequestBuilder.aJobDetailUpdateRequest().jobDesc("sync orders")
                .jobParam("{\"batch\":\"10\"}").cron("0 0/5 * * * ?|0 0 1 * * ?").runMode(JobRunMode.Simple)
                .failover(JobFailover.Failover).retryCount(200);
    }

    private static Map<String, String> errors(JobDetailUpdateRequest request) {
        return JobDetailUpdateRequestValidator.validator(request).getErrors();
    }

    @Test
    public void aCompleteRequestPasses() {
        assertFalse(JobDetailUpdateRequestValidator.validator(valid().build()).hasErrors());
        JobDetailUpdateRequest sharded = valid().runMode(JobRunMode.Sharding).shardingTotal(3)
                .shardingParam("{\"0\":{\"a\":\"1\"},\"2\":{\"b\":\"2\"}}").build();
        assertFalse(JobDetailUpdateRequestValidator.validator(sharded).hasErrors());
    }

    @Test
    public void eachFieldRecordsItsError() {
        assertTrue(errors(valid().jobDesc("").build()).containsKey("jobDesc"));
        assertTrue(errors(valid().jobParam("[1,2]").build()).containsKey("jobParam"));
        assertTrue(errors(valid().cron(" | ").build()).containsKey("cron"));
        assertTrue(errors(valid().cron(null).build()).containsKey("cron"));
        assertTrue(errors(valid().retryCount(201).build()).containsKey("retryCount"));
        // A null retry count is never checked, so only jobDesc is reported.
        assertEquals("[jobDesc]", errors(valid().jobDesc("").retryCount(null).build()).keySet().toString());
        // 500 retries pass when failover is No_Failover, leaving only the jobDesc error.
        assertEquals(1, errors(valid().jobDesc(null).retryCount(500).failover(JobFailover.No_Failover).build()).size());
    }

    @Test
    public void shardingRulesApplyOutsideSimpleMode() {
        assertTrue(errors(valid().runMode(JobRunMode.Sharding).build()).containsKey("shardingTotal"));
        // A null run mode is treated as non-Simple.
        assertTrue(errors(valid().runMode(null).shardingTotal(0).build()).containsKey("shardingTotal"));
        Map<String, String> outOfRange = errors(valid().runMode(JobRunMode.Sharding).shardingTotal(3)
                .shardingParam("{\"3\":{\"a\":\"1\"}}").build());
        assertEquals("任务分片参数格式不对", outOfRange.get("shardingParam"));
        Map<String, String> badFormat = errors(valid().runMode(JobRunMode.Sharding).shardingTotal(3)
                .shardingParam("{\"0\":\"x\"}").build());
        assertTrue(badFormat.get("shardingParam").contains("Map<Integer, Map<String, String>>"));
        // In Simple mode neither the zero total nor the unparsable parameter is reported.
        assertFalse(errors(valid().shardingTotal(0).shardingParam("oops").build()).containsKey("shardingParam"));
    }
}
