// Stand-in for the maker's shared library (com.evsafen.common.concurrent): the shared scheduler.
package com.evsafen.common.concurrent;

import com.evsafen.common.extension.SPI;

import java.util.concurrent.ScheduledThreadPoolExecutor;

@SPI("default")
public class NamedScheduledExecutorService extends ScheduledThreadPoolExecutor {
    public NamedScheduledExecutorService() {
        super(1, ManagedExecutors.threadFactory("evsafen-scheduler"));
    }
}
