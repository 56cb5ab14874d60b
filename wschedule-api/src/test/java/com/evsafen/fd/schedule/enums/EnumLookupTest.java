package com.evsafen.fd.schedule.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EnumLookupTest {

    @Test
    public void loadBalanceFallsBackToSurround() {
        assertEquals(JobLoadBalance.Random, JobLoadBalance.of(1));
        assertEquals(JobLoadBalance.Surround, JobLoadBalance.of(3));
        // Code 2 is expected to give Surround as well as 3.
        assertEquals(JobLoadBalance.Surround, JobLoadBalance.of(2));
    }

    @Test
    public void timeoutUnitMapsToTimeUnitAndNullMeansNoLimit() {
        assertEquals(TimeUnit.SECONDS, JobTimeoutTimeunit.of(JobTimeoutTimeunit.SECONDS));
        assertEquals(TimeUnit.HOURS, JobTimeoutTimeunit.of(JobTimeoutTimeunit.HOURS));
        // NULL maps to no TimeUnit, which callers read as no time limit.
        assertNull(JobTimeoutTimeunit.of(JobTimeoutTimeunit.NULL));
    }

    @Test
    public void statusAndOnlineMatchOnlyThemselves() {
        // match is expected to hold only for the same constant.
        assertTrue(JobStatus.PAUSED.match(JobStatus.PAUSED));
        assertFalse(JobStatus.PAUSED.match(JobStatus.SCHEDULED));
        assertTrue(JobOnline.OFFLINE.match(JobOnline.OFFLINE));
        assertFalse(JobOnline.OFFLINE.match(JobOnline.ONLINE));
    }
}
